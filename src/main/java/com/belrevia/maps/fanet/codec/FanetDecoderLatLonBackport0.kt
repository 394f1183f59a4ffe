package com.belrevia.maps.fanet.codec

/*
 * Mutable holder of five nullable strings; AudioServiceTest expects the JSON from AudioGetInfo to
 * use keys named exactly like these properties.
 */
package kr.or.selrorex.worldsummit.vo

/**
 * The track that the page hands to AudioService.
 */
class PlayVO {
    var playKey: String? = null
    var playTitle: String? = null
    var playSubTitle: String? = null
    var playURL: String? = null
    var playType: String? = null
}

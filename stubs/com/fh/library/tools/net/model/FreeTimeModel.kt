// Stand-in for the ad SDK's (an ad service's) app config: the ad-free time and its switch.
package com.fh.library.tools.net.model

class FreeTimeModel {
    var free_time: Int = 0
    var free_switch: Int = 0
}

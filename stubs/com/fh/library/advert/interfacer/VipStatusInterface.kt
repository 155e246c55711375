// Stand-in for the ad SDK's (an ad service's) question to the app whether the user is VIP.
package com.fh.library.advert.interfacer

interface VipStatusInterface {
    fun isUserVip(): Boolean
}

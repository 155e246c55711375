// Stand-in for the ad SDK's (an ad service's) ad row. The row with advert_type "appid" holds the app id
// in advert_param_0, and advert_location "open" when ads are on; every other row configures the ad
// location in its advert_location.
package com.fh.library.tools.net.model

import org.litepal.LitePalSupport

class AdvertModel : LitePalSupport() {
    var advert_type: String? = null
    var advert_location: String? = null
    var advert_param_0: String? = null
}

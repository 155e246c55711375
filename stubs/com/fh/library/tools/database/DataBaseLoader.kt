// Stand-in for the ad SDK's (an ad service's) look-ups in the stored ad rows.
package com.fh.library.tools.database

import com.fh.library.tools.net.model.AdvertModel
import org.litepal.LitePal

object DataBaseLoader {
    private const val APP_ID_TYPE = "appid"

    fun getAdvertAppId(): AdvertModel? = adverts().firstOrNull { it.advert_type == APP_ID_TYPE }

    /** The row that configures the ad location, or null. */
    fun getAdvert(location: String): AdvertModel? =
        adverts().firstOrNull { it.advert_type != APP_ID_TYPE && it.advert_location == location }

    private fun adverts() = LitePal.findAll(AdvertModel::class.java)
}

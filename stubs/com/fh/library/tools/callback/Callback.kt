// Stand-in for the ad SDK's (an ad service's) result callback.
package com.fh.library.tools.callback

interface Callback<T> {
    fun onSuccess(model: T?)

    fun onError(error: String?)
}

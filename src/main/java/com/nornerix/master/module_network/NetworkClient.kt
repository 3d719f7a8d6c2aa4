/*
 * Declares the palm identify call and the pieces that consume it. getPalmApi builds a fresh
 * Retrofit client on each call, with Gson bodies and RxJava 2 Observables. A transformer moves the
 * work off the main thread. An observer base sorts each outcome into a result, an HTTP error or
 * anything else.
 */
package com.nornerix.master.module_network

import com.nornerix.master.baselib.AppConfig
import com.nornerix.master.baselib.bean.palm.IdentityRequest
import com.nornerix.master.baselib.bean.palm.IdentityResponse
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface PalmApi {
    @POST("palm/identify")
    fun identify(@Body request: IdentityRequest): Observable<IdentityResponse>
}

object NetworkClient {
    /** Built on each call, so a changed AppConfig.apiBaseUrl takes effect. */
    fun getPalmApi(): PalmApi = Retrofit.Builder()
        .baseUrl(AppConfig.apiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(PalmApi::class.java)
}

object RxSchedulers {
    /**
     * Retrofit's Rx adapter runs the request on the subscribing thread, so without this the call
     * would block whichever thread subscribes.
     */
    fun <T> ioToMain() = ObservableTransformer<T, T> {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}

/** onFailure for an HTTP error, onError when no answer came. */
abstract class BaseObserver<T : Any> : Observer<T> {
    abstract fun onResult(result: T)

    abstract fun onFailure()

    abstract fun onError()

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) = onResult(t)

    /**
     * Anything that is not an HttpException, such as a refused connection or a body Gson cannot
     * parse, goes to onError().
     */
    override fun onError(e: Throwable) = if (e is HttpException) onFailure() else onError()

    override fun onComplete() {
    }
}

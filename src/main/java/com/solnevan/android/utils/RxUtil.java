/*
 * Wraps an ObservableOnSubscribe so its work runs on the io scheduler and its emissions reach
 * observers on the main thread. The lifecycle overload also applies AutoDispose, tying the
 * subscription to a LifecycleOwner so it is disposed automatically.
 */
package com.solnevan.android.utils;

import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtil {
    public static Observable<? extends Object> create(ObservableOnSubscribe<? extends Object> source) {
        return Observable.create(source).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns AutoDispose's proxy, so callers can only subscribe from here and cannot chain
     * further operators.
     */
    public static ObservableSubscribeProxy<? extends Object> create(ObservableOnSubscribe<? extends Object> source, LifecycleOwner lifecycleOwner) {
        return Observable.create(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(autoDispose(lifecycleOwner));
    }

    public static <T> AutoDisposeConverter<T> autoDispose(LifecycleOwner lifecycleOwner) {
        // AndroidLifecycleScopeProvider disposes at the event that matches the one during which
        // subscription happened, for example subscribing in onStart disposes in onStop.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner));
    }
}

// Shrunk name of com.bumptech.glide.Glide; Manager and Builder are its RequestManager and RequestBuilder under their shrunk method names. Each member hands on to the real one.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

public final class b_2 {
    private final Glide glide;

    private b_2(Glide glide) {
        this.glide = glide;
    }

    public static b_2 d(Context context) {
        return new b_2(Glide.get(context));
    }

    public static Manager u(Context context) {
        return new Manager(Glide.with(context));
    }

    public void c() {
        glide.clearMemory();
    }

    public static final class Manager {
        private final RequestManager requests;

        Manager(RequestManager requests) {
            this.requests = requests;
        }

        public Builder<Bitmap> k() {
            return new Builder<>(requests.asBitmap());
        }

        public Builder<Drawable> u(String url) {
            return new Builder<>(requests.load(url));
        }
    }

    public static final class Builder<T> {
        private final RequestBuilder<T> request;

        Builder(RequestBuilder<T> request) {
            this.request = request;
        }

        public <Y extends Target<T>> Y B0(Y target) {
            return request.into(target);
        }

        public ViewTarget<ImageView, T> E0(ImageView view) {
            return request.into(view);
        }

        public Builder<T> H0(RequestListener<T> listener) {
            return new Builder<>(request.listener(listener));
        }

        public Builder<T> O0(String url) {
            return new Builder<>(request.load(url));
        }

        public Builder<T> P0(byte[] bytes) {
            return new Builder<>(request.load(bytes));
        }

        public Builder<T> Y(int width, int height) {
            return new Builder<>(request.override(width, height));
        }

        public Builder<T> a(BaseRequestOptions<?> options) {
            return new Builder<>(request.apply(options));
        }

        public Builder<T> a0(Drawable placeholder) {
            return new Builder<>(request.placeholder(placeholder));
        }

        public Builder<T> d() {
            return new Builder<>(request.centerInside());
        }

        public Builder<T> h(DiskCacheStrategy strategy) {
            return new Builder<>(request.diskCacheStrategy(strategy));
        }

        public Builder<T> i0(Key signature) {
            return new Builder<>(request.signature(signature));
        }

        public Builder<T> k(Drawable errorDrawable) {
            return new Builder<>(request.error(errorDrawable));
        }
    }
}

/*
 * Stand-in for MoPub's native ad view binder (an ad service, not available here): it only holds
 * the layout and view ids an ad would be bound to.
 */
package com.mopub.nativeads;

public class ViewBinder {

    public final int layoutId;

    private ViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
    }

    public static final class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}

/** Stand-in for MNDialog (com.maning.mndialoglibrary), not served here: options for MProgressDialog. */
package com.maning.mndialoglibrary.config;

public class MDialogConfig {
    public final boolean cancelable;

    private MDialogConfig(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Only the cancelable flag is kept. The real builder's other options, such as colours and
     * touch-outside cancelling, are not present in this stub.
     */
    public static class Builder {
        private boolean cancelable;

        public Builder isCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MDialogConfig build() {
            return new MDialogConfig(cancelable);
        }
    }
}

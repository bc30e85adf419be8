/* Stand-in for the host SDK framework com.bzsuper.sdk, which the game ships: not this project's code. */
package com.bzsuper.sdk.verify;

public class UToken {

    private final boolean suc;
    private final String extension;

    public UToken(boolean suc, String extension) {
        this.suc = suc;
        this.extension = extension;
    }

    public boolean isSuc() {
        return suc;
    }

    public String getExtension() {
        return extension;
    }
}

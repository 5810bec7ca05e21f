/*
 * Holds one wallet entry for WalletAdapter: display name, sub-name, a drawable resource id for the
 * thumbnail, and the fixed sendTo code that picks the checkout flow when the entry is tapped.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

public class WalletOption {
    public String walletName,walletSubName;
    public int walletThumbnail;
    private final int sendTo;

    public int getSendTo() {
        return sendTo;
    }

    /**
     * Leaves name and sub-name null and the thumbnail 0, so only sendTo is set.
     */
    public WalletOption(int sendTo) {
        this.sendTo = sendTo;
    }

    public WalletOption(String name, String walletSubName, int thumbnail, int sendTo) {
        this.walletName = name;
        this.walletSubName = walletSubName;
        this.walletThumbnail = thumbnail;
        this.sendTo = sendTo;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String name) {
        this.walletName = name;
    }

    public String getWalletSubName() {
        return walletSubName;
    }

    public void setwalletSubName(String walletSubName) {
        this.walletSubName = walletSubName;
    }

    public int getWalletThumbnail() {
        return walletThumbnail;
    }

    public void setWalletThumbnail(int thumbnail) {
        this.walletThumbnail = thumbnail;
    }
}

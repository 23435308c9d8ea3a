/*
 * Ordered stages of a reader update, from downloading files through terminal reboots to encryption
 * key setup.
 */
package com.paypal.merchant.sdk.emv;

public enum UpdateState {
    eUpdateStateInitializing,
    eUpdateStateCollectingFileSizes,
    eUpdateStateDownloadingFiles,
    eUpdateStateInstallingFiles,
    eUpdateStateRestartingTerminal,
    eUpdateStateInitializingEncryptionKeys,
    eUpdateStateFetchingEncryptionKeys,
    eUpdateStateInjectingEncryptionKeys,
    eUpdateStateDone;

    public static UpdateState[] getAllStates() {
        return UpdateState.values().clone();
    }

    /**
     * Throws IllegalArgumentException when no constant has that name.
     */
    public static UpdateState fromName(String stateName) {
        return Enum.valueOf(UpdateState.class, stateName);
    }
}

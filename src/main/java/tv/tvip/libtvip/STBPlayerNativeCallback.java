package tv.tvip.libtvip;

/**
 * Player states as the native core knows them; the ordinals match the core's enum.
 */
public class STBPlayerNativeCallback {
    public enum STBPlayerState {
        STBPlayerState_eStopped,
        STBPlayerState_eReadingMeta,
        STBPlayerState_eMetaReady,
        STBPlayerState_ePreparing,
        STBPlayerState_ePlaying,
        STBPlayerState_ePaused,
        STBPlayerState_eEofReached,
        STBPlayerState_eError
    }

    public static native void setState(STBPlayerState state);
}

/*
 * Mutable holder for PIN state and free memory on the card, filled through setters and read
 * through getters. No method validates or derives values; each setter stores its argument as
 * given. toString prints every field, which makes it a full snapshot for logs.
 */
package uz.yt.token.dto;

/**
 * Represents Status Information of the card
 * The TokenStore applet maintains statuses of the Init PIN and User PIN
 * Also it keeps number of remaining tries for setting PIN codes
 *
 */

public class StatusInfo {
    /**
     * The three try counters start at 0 until set. Nothing here checks their range or counts them
     * down.
     */
    private int initPinTrysRemaining;
    private int userPinTrysRemaining;
    private int resetPinTrysRemaining;

    /**
     * Both flags start false until a setter changes them.
     */
    private boolean initPinValidated;
    private boolean userPinValidated;

    /**
     * Stored as given, with no unit conversion.
     */
    private int availableMemory;

    public int getInitPinTrysRemaining() {
        return initPinTrysRemaining;
    }

    public void setInitPinTrysRemaining(int initPinTrysRemaining) {
        this.initPinTrysRemaining = initPinTrysRemaining;
    }

    public int getUserPinTrysRemaining() {
        return userPinTrysRemaining;
    }

    public void setUserPinTrysRemaining(int userPinTrysRemaining) {
        this.userPinTrysRemaining = userPinTrysRemaining;
    }

    public int getResetPinTrysRemaining() {
        return resetPinTrysRemaining;
    }

    public void setResetPinTrysRemaining(int resetPinTrysRemaining) {
        this.resetPinTrysRemaining = resetPinTrysRemaining;
    }

    public boolean isInitPinValidated() {
        return initPinValidated;
    }

    public void setInitPinValidated(boolean initPinValidated) {
        this.initPinValidated = initPinValidated;
    }

    public boolean isUserPinValidated() {
        return userPinValidated;
    }

    public void setUserPinValidated(boolean userPinValidated) {
        this.userPinValidated = userPinValidated;
    }

    public int getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(int availableMemory) {
        this.availableMemory = availableMemory;
    }

    @Override
    public String toString() {
        return "StatusInfo{" +
                "initPinTrysRemaining=" + initPinTrysRemaining +
                ", userPinTrysRemaining=" + userPinTrysRemaining +
                ", resetPinTrysRemaining=" + resetPinTrysRemaining +
                ", initPinValidated=" + initPinValidated +
                ", userPinValidated=" + userPinValidated +
                ", availableMemory=" + availableMemory +
                '}';
    }
}

/*
 * Carries two flags for an over-the-air update: whether the update succeeded and whether the
 * configuration write succeeded; both start false until a setter changes them.
 */
package veltafen.SDK.Configuration;

public class OtaResult {

    private boolean isOtaSuccessfull = false;
    private boolean isWriteConfigSuccessful = false;
    
    public boolean isOtaSuccessfull() {  return isOtaSuccessfull; }
    public void setOtaSuccessfull( boolean isOtaSuccessfull_) { this.isOtaSuccessfull = isOtaSuccessfull_; }
    
    public boolean isWriteConfigSuccessful() { return isWriteConfigSuccessful; }
    public void setWriteConfigSuccessful( boolean isWriteConfigSuccessful_) { this.isWriteConfigSuccessful = isWriteConfigSuccessful_; }
        
}

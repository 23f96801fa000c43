/*
 * Holds the outcome of a characteristic write, WRITE_OK or WRITE_FAILED, and stays WRITE_FAILED
 * until it is set.
 */
package veltafen.SDK.Configuration;

public class CharacteristicsResponce {

    public static final int WRITE_OK = 1 ;
    public static final int WRITE_FAILED = 0 ;
    private int responce = WRITE_FAILED;

    public void setWriteResponce(int responce){
        this.responce = responce;

    }

    public int getWriteResponce(){

        return responce;
    }
}

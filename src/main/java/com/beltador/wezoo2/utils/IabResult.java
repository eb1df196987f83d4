/*
 * Wraps a billing response code with a message, where code 0 is success and any other code is
 * failure. The message always ends with the text IabHelper.getResponseDesc gives for the code, and
 * a null or blank message such as "  " leaves only that text.
 */
package com.beltador.wezoo2.utils;

/**
 * Represents the result of an in-app billing operation.
 */

public class IabResult {

    int mResponse;
    String mMessage;


    public IabResult(int response, String message){
        mResponse = response;
        if(message == null || message.trim().length() == 0){
            mMessage = IabHelper.getResponseDesc(response);
        }else{
            mMessage = message + " " + IabHelper.getResponseDesc(response);
        }
    }

    public int getResponse(){
        return mResponse;
    }
    public String getMessage(){
        return mMessage;
    }
    public boolean isSuccess(){
        return mResponse == 0;
    }
    public boolean isFailure(){
        return !isSuccess();
    }
    public String toString(){
        return getMessage();
    }

}

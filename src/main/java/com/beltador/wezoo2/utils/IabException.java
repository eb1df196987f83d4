package com.beltador.wezoo2.utils;

/**
 * Exception thrown when trying to make in-app purchases or other billing request fails
 */

public class IabException extends Exception{
    IabResult mResult;

    public IabException(IabResult r){
        this(r, null);
    }

    public IabException(int response, String message){
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause){
        // r must not be null; the exception text comes from r, so getMessage() matches
        // getResult().getMessage().
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause){
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult(){
        return mResult;
    }
}

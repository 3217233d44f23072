/*
 * Holds one sign-in identity, either on a network or the device itself, builds a Gson JsonObject
 * from part of it, and passes between components as a Parcelable. Parceling writes and reads the
 * five fields in the same order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class LoginIdentity implements Parcelable {

    public String userName;
    public String networkName;
    public String serverKey;
    public String displayName;
    public boolean rootIdentity;


    public boolean isAnonymous(){
        // True only for the exact, case-sensitive network name AndroidDevice; a null networkName
        // gives false.
        return "AndroidDevice".equals(networkName);
    }

    public JsonObject toJsonObject() {
        // Only networkName, userName and serverKey go into the object, while displayName and
        // rootIdentity are left out; a null string is stored by addProperty as a JSON null.
        JsonObject object = new JsonObject();
        object.addProperty("networkName", networkName);
        object.addProperty("userName", userName);
        object.addProperty("serverKey", serverKey);
        return object;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
        dest.writeString(this.networkName);
        dest.writeString(this.serverKey);
        dest.writeString(this.displayName);
        // The flag is written as a single byte, 1 or 0, and the read treats any non-zero byte as
        // true.
        dest.writeByte(this.rootIdentity ? (byte) 1 : (byte) 0);
    }

    public LoginIdentity() {
    }

    protected LoginIdentity(Parcel in) {
        this.userName = in.readString();
        this.networkName = in.readString();
        this.serverKey = in.readString();
        this.displayName = in.readString();
        this.rootIdentity = in.readByte() != 0;
    }

    public static final Parcelable.Creator<LoginIdentity> CREATOR = new Parcelable.Creator<LoginIdentity>() {
        @Override
        public LoginIdentity createFromParcel(Parcel source) {
            return new LoginIdentity(source);
        }

        @Override
        public LoginIdentity[] newArray(int size) {
            return new LoginIdentity[size];
        }
    };

    @Override
    public String toString() {
        return "LoginIdentity{" +
                "userName='" + userName + '\'' +
                ", networkName='" + networkName + '\'' +
                ", serverKey='" + serverKey + '\'' +
                ", displayName='" + displayName + '\'' +
                ", rootIdentity=" + rootIdentity +
                '}';
    }
}

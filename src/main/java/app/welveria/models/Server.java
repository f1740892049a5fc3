/*
 * Maps one server row stored in Realm, keyed by FbID, with its name, address, state flags, list
 * position and login.
 */
package app.welveria.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Server extends RealmObject {
    /**
     * Realm's primary key, so FbID is unique in the store; it has no setter.
     */
    @PrimaryKey
    private String FbID;
    private String ServerName;
    private String ServerIp;
    private boolean ConnectionFailed;
    private boolean IsActive;
    private int Position;
    private String UserName;
    private String Password;

    /**
     * Realm needs a public no-argument constructor to build the objects it reads back.
     */
    public Server() {
    }

    /**
     * Argument order differs from field order: fbID comes fourth and the flags are interleaved, so
     * callers must match the arguments by position.
     */
    public Server(String serverName, String serverIp, boolean connectionFailed, String fbID, boolean isActive,
                  int position, String userName, String password) {
        ServerName = serverName;
        ServerIp = serverIp;
        ConnectionFailed = connectionFailed;
        FbID = fbID;
        IsActive = isActive;
        Position = position;
        UserName = userName;
        Password = password;
    }

    public String getFbID() {
        return FbID;
    }

    public String getServerNameStr() {
        return ServerName;
    }

    public void setServerNameStr(String serverName) {
        ServerName = serverName;
    }

    public String getServerIp() {
        return ServerIp;
    }

    public void setServerIp(String serverIp) {
        ServerIp = serverIp;
    }

    public boolean isConnectionFailed() {
        return ConnectionFailed;
    }

    public void setConnectionFailed(boolean connectionFailed) {
        ConnectionFailed = connectionFailed;
    }

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }

    public int getPosition() {
        return Position;
    }

    public void setPosition(int position) {
        Position = position;
    }

    /**
     * User name and password have no setters; only the full constructor sets them.
     */
    public String getUserName() {
        return UserName;
    }

    public String getPassword() {
        return Password;
    }
}

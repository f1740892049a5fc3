// Stand-in for Realm's RealmObject: the base of stored models (see Realm).
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.getDefaultInstance().table(getClass()).remove(this);
    }
}

// Stand-in for Firestore's error type; the stand-in reports no errors.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}

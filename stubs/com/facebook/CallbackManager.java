/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * type that logins and dialogs register their callbacks on. The one kind there is, and the one
 * that does the work, is com.facebook.internal.CallbackManagerImpl.
 */
package com.facebook;

public interface CallbackManager {
}

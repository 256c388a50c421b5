/*
 * Callback interface with one method, onRemove, taking one int argument.
 */
package com.solvivik.wettertv;

public interface RemoveListener
{
    public void onRemove(int which);
}

// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: the base of native views;
// this project has none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}

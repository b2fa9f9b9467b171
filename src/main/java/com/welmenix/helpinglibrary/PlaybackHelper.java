/*
 * Declares an empty public helper class with no members.
 */
package com.welmenix.helpinglibrary;

public class PlaybackHelper {

}

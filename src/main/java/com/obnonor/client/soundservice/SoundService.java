package com.obnonor.client.soundservice;

import java.applet.AudioClip;
import java.net.MalformedURLException;

/**
 * Plays, loops and stops sounds named by server-relative URLs, and beeps.
 */
public interface SoundService {

    AudioClip getAudioClip(String name) throws MalformedURLException;

    void beep();

    void play(String name) throws MalformedURLException;

    void loop(String name) throws MalformedURLException;

    void stop(String name) throws MalformedURLException;
}

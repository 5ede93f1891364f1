/*
 * Plays, loops and stops audio clips named by relative paths, resolving each name to a full URL
 * through the client session's request service. Clips come from the host applet when one was
 * supplied, otherwise from the static Applet.newAudioClip found by reflection. Looping clips are
 * remembered by name so that stop can silence the same instance later, and load failures are
 * passed to the session's exception handler.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.soundservice.SoundService;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletSoundService implements SoundService {

    private Applet applet;
    private ClientSessionImpl session;
    /**
     * Maps a name to the AudioClip started by loop; looping the same name again replaces the
     * entry, and stop removes it.
     */
    private Map loopingClips = new HashMap();

    public AppletSoundService(Applet app,ClientSessionImpl session ) {
        this.applet = app;
        this.session = session;
    }

    public AudioClip getAudioClip(String name) throws MalformedURLException {
        URL location = session.getRequestService().createFullyQualifiedUrl(name);
        AudioClip clip = null;
        if(applet!=null)
        {
            clip = applet.getAudioClip(location);

        } else{

            // without an applet, Applet.newAudioClip is looked up reflectively
            try {
                // Class objects are looked up once and cached in the static fields below. A
                // missing class surfaces as NoClassDefFoundError, which is an Error, so the catch
                // below does not intercept it.
                Class appletClas = (appletClass==null?(appletClass = loadClass("java.applet.Applet")):appletClass);
                Method method = appletClas.getMethod("newAudioClip",
                        new Class[] {(urlClass==null?(urlClass = loadClass("java.net.URL")):urlClass)});

                // newAudioClip is static, so the invoke target is null. Any exception is reported
                // with code 15 and the method then returns null.
                clip = (AudioClip)method.invoke(null,new Object[] {location});

            }catch(Exception ex){
                session.handleException(15, ex);
            }
        }

        return clip;
    }

    public void beep() {
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    public void play(String name) throws MalformedURLException {
        AudioClip clip = getAudioClip(name);
        if(clip!=null) {
            clip.play();
        }
    }

    public void loop(String name) throws MalformedURLException {
        AudioClip clip = getAudioClip(name);

        if(clip!=null) {
            loopingClips.put(name, clip);
            clip.loop();
        }
    }

    public void stop(String name) throws MalformedURLException {
        AudioClip clip = (AudioClip)loopingClips.remove(name);
        if(clip==null) {
            // Nothing was recorded under this name, so a fresh clip for the same URL is fetched
            // and stopped.
            clip = getAudioClip(name);
        }
        if(clip!=null) {
            clip.stop();
        }
    }
    static Class appletClass, urlClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

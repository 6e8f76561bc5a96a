/*
 * Loads named sounds from a properties list into one backend, the browser one for web builds and
 * the clip one otherwise. It then forwards play, stop, loop and mute calls to that backend by
 * name.
 */
package valvomex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

// воспроизведение звуков
public class Sound implements AudioService{

	private final SoundBackend backend;

	public Sound() {
		this(false);
	}

	public Sound(boolean webBackend) {
		backend = webBackend ? new BrowserSoundBackend() : new ClipSoundBackend();
	}

	// загружает список из файла
	public void load (BufferedReader inStream) throws IOException{
		// в файле имена имярек = файлы.wav
		Properties listSound = new Properties();
		// Each key becomes a sound name and its value the file given to backend.load; with
		// duplicate keys the last value wins.
		listSound.load(inStream);
		Enumeration<?> e = listSound.propertyNames();
		while (e.hasMoreElements()){
			String name = (String) e.nextElement();
			backend.load(name, listSound.getProperty(name));
		}
	}
	public void play(String name){
		backend.play(name);
	}
	public void stop(String name){
		backend.stop(name);
	}
	public void loop(String name){
		backend.loop(name);
	}
	public void setMute(boolean hMute){
		backend.setMute(hMute);
	}
}

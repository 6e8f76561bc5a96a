/*
 * Plays looping MIDI tracks through the Java Sound sequencer. load parses a resource into a
 * Sequence stored by name, and play stops any running track, reopens the sequencer and loops the
 * named sequence. stop halts and closes the sequencer. currentMusic and mute let setMute stop
 * playback and later restart the last requested track. Without a sequencer, play, stop and
 * setVolume return at once.
 */
package valvomex;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class MidiMusicBackend implements MusicBackend {


    private final Sequencer sequencer;
    private final Hashtable<String, Sequence> sequences = new Hashtable<>();
    private String currentMusic = "";
    private boolean mute = false;

    public MidiMusicBackend() {
        Sequencer acquired = null;
        // Catching Throwable keeps construction from failing where MIDI is unavailable; sequencer
        // is then null.
        try {
            acquired = MidiSystem.getSequencer();
        } catch (Throwable t) {
            Logger.getLogger(MidiMusicBackend.class.getName())
                    .log(java.util.logging.Level.WARNING, "MIDI unavailable, music disabled", t);
        }
        sequencer = acquired;
    }

    @Override
    public void load(String name, String resourcePath) {
        // A missing resource is only logged, and play with that name then starts nothing.
        URL url = getClass().getClassLoader().getResource(resourcePath);
        if (url == null) {
            Logger.getLogger(MidiMusicBackend.class.getName())
                    .log(java.util.logging.Level.WARNING, "music resource not found: {0}", resourcePath);
            return;
        }
        try {
            sequences.put(name, MidiSystem.getSequence(url));
        } catch (InvalidMidiDataException | IOException ex) {
            Logger.getLogger(MidiMusicBackend.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    @Override
    public void play(String name) {
        // Recorded even when muted or without a sequencer, so unmuting plays the last requested
        // track.
        currentMusic = name;
        if (mute || sequencer == null) {
            return;
        }
        try {
            if (sequencer.isRunning()) {
                sequencer.stop();
            }
            Sequence sequence = sequences.get(name);
            if (sequence != null) {
                sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
                // open runs on every play because stop closes the sequencer. An unknown name still
                // stops the previous track.
                sequencer.open();
                sequencer.setSequence(sequence);
                sequencer.start();
            }
        } catch (InvalidMidiDataException | MidiUnavailableException ex) {
            Logger.getLogger(MidiMusicBackend.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    @Override
    public void stop() {
        if (sequencer == null) {
            return;
        }
        if (sequencer.isRunning()) {
            sequencer.stop();
        }
        sequencer.close();
    }

    @Override
    public void setVolume(double volume) {
        if (sequencer == null) {
            return;
        }
        try {
            // The sequencer's transmitters reach the device that it plays through.
            for (Transmitter transmitter : sequencer.getTransmitters()) {
                for (int channel = 0; channel < 16; channel++) {
                    // Controller 7 is channel volume. A volume of 0.5 gives (int) 63.5 = 63 and
                    // 1.0 gives 127; timestamp -1 means send without timing.
                    ShortMessage message = new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 7, (int) (volume * 127));
                    transmitter.getReceiver().send(message, -1);
                }
            }
        } catch (InvalidMidiDataException ex) {
            Logger.getLogger(MidiMusicBackend.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        if (mute) {
            stop();
        } else {
            play(currentMusic);
        }
    }
}

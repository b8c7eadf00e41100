// Stands in for Processing's Sound library, which no registry here serves. It holds only what the
// game calls: a file is loaded through the sketch and played with Java Sound, MP3 decoded by mp3spi.
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {
    Clip clip;

    public SoundFile(PApplet parent, String path) {
        try (InputStream in = parent.createInput(path)) {
            AudioInputStream source = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            AudioFormat from = source.getFormat();
            // Decoded to signed 16-bit PCM, which a Clip takes for WAV and MP3 alike
            AudioFormat pcm = new AudioFormat(from.getSampleRate(), 16, from.getChannels(), true, false);
            byte[] data = AudioSystem.getAudioInputStream(pcm, source).readAllBytes();
            clip = AudioSystem.getClip();
            clip.open(pcm, data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException("Could not load " + path, e);
        }
    }

    // Plays the sound once from its start
    public void play() {
        clip.stop();
        clip.setFramePosition(0);
        clip.start();
    }

    // Plays the sound over and over
    public void loop() {
        clip.setFramePosition(0);
        clip.loop(Clip.LOOP_CONTINUOUSLY);
    }
}

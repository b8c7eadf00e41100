/*
 * Tests the game sketch by driving one shared instance, set up once off screen, through its draw,
 * key, mouse and movement methods, then checking its fields, drawn pixels and logged texts. load
 * builds that instance through PApplet's settings step, gives it a Java2D buffer and waits for its
 * sounds to load. newGame resets the game and the text log before every test, since all tests
 * share it. Recorded logs text calls and Counted counts plays, so a test can swap a sound in and
 * count it. One test instead opens a real window with runSketch.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.sound.SoundFile;

public class GameTest {
    // Records each text the game draws, with where it stands
    static class Recorded extends game {
        /**
         * Copy-on-write because the live sketch's animation thread adds texts while the test
         * thread reads and clears them.
         */
        List<String> texts = new CopyOnWriteArrayList<String>();
        public void text(String s, float x, float y) {
            // The int casts drop fractions, so a text drawn at 10.7,10 is logged as at 10,10.
            texts.add(s + " at " + (int) x + "," + (int) y);
            super.text(s, x, y);
        }
    }

    static Recorded g;

    // One game, joined as runSketch joins it, but drawn off screen, with its sounds loaded once
    @BeforeAll
    static void load() throws Exception {
        g = new Recorded();
        // Called through reflection; it runs the sketch's settings so width and height are set
        // before the buffer is sized from them.
        Method settings = PApplet.class.getDeclaredMethod("handleSettings");
        settings.setAccessible(true);
        settings.invoke(g);
        g.sketchPath();
        PGraphicsJava2D screen = new PGraphicsJava2D();
        screen.setParent(g);
        screen.setSize(g.width, g.height);
        // Opened before setup so setup's drawing calls have a buffer to draw into.
        screen.beginDraw();
        g.g = screen;
        g.setup();
        // Polls every 50 ms up to 200 times, about ten seconds, because loadingDone turns true
        // only once the sounds have loaded.
        for (int i = 0; i < 200 && !g.loadingDone; i++) Thread.sleep(50);
        assertTrue(g.loadingDone);
    }

    @BeforeEach
    void newGame() {
        g.initGame();
        g.texts.clear();
    }

    /**
     * Reads SoundFile's clip field, which this package cannot reach directly, so tests can ask
     * whether it runs or close it.
     */
    static Clip clip(SoundFile sound) throws Exception {
        Field f = SoundFile.class.getDeclaredField("clip");
        f.setAccessible(true);
        return (Clip) f.get(sound);
    }

    // Counts the times the game plays a sound
    static class Counted extends SoundFile {
        int plays;
        Counted(String path) {
            // Loads through the shared sketch, so a Counted can only be made after load has run.
            super(g, path);
        }
        public void play() {
            plays++;
            super.play();
        }
    }

    /**
     * Replaces every flower with one of colour c at x,y; Flower is an inner class of game, hence
     * g.new.
     */
    game.Flower flowerAt(int x, int y, int c) {
        game.Flower f = g.new Flower(c);
        f.x = x;
        f.y = y;
        g.flowers.clear();
        g.flowers.add(f);
        return f;
    }

    static void press(int code) {
        g.keyCode = code;
        g.keyPressed();
    }

    static void draw(int frames) {
        for (int i = 0; i < frames; i++) g.draw();
    }

    // Tinting may round a full channel down by one
    static void assertTinted(int c, int x, int y) {
        // The mask drops alpha and the lowest bit of each channel, so 0xff and 0xfe both compare
        // as 0xfe.
        assertEquals(c & 0xfefefe, g.g.get(x, y) & 0xfefefe);
    }

    void assertFlowersPlaced() {
        assertEquals(4, g.flowers.size());
        assertEquals(g.currentColor, g.flowers.get(0).c);
        for (game.Flower f : g.flowers) {
            assertTrue(PApplet.dist(f.x, f.y, g.playerX, g.playerY) >= g.safeDistance);
            assertTrue(f.x > g.borderMargin && f.x < g.width - g.borderMargin);
            assertTrue(f.y > g.borderMargin && f.y < g.height - g.borderMargin);
            // Count is one, not zero, because f matches itself.
            assertEquals(1, g.flowers.stream().filter(o -> o.x == f.x && o.y == f.y).count());
        }
    }

    @Test
    void startOpensWindowAndLeavesLoadingScreen() throws Exception {
        Recorded live = new Recorded();
        PApplet.runSketch(new String[] { "game" }, live);
        // Waits up to thirty seconds for loading to finish and more than 30 frames to be drawn, so
        // the score has been drawn at least once.
        for (int i = 0; i < 600 && !(live.loadingDone && live.frameCount > 30); i++) Thread.sleep(50);
        assertTrue(live.loadingDone);
        assertTrue(live.g.is3D());
        assertEquals(600, live.width);
        assertEquals(600, live.height);
        assertTrue(live.texts.contains("Score: 0 at 10,10"));
        // As if the sounds had not loaded yet
        live.loadingDone = false;
        // The first pause lets frames begun before the flag changed finish, so the cleared log
        // holds only frames drawn after it.
        Thread.sleep(300);
        live.texts.clear();
        Thread.sleep(300);
        // Stops further frames so the log cannot change during the asserts.
        live.noLoop();
        assertTrue(live.texts.contains("Loading... at 300,550"));
        assertFalse(live.texts.contains("Score: 0 at 10,10"));
        live.getSurface().setVisible(false);
        // Closed so this window's music stops after the test.
        clip(live.backgroundMusic).close();
    }

    @Test
    void musicLoops() throws Exception {
        Thread.sleep(1500);
        assertTrue(clip(g.backgroundMusic).isRunning());
    }

    @Test
    void playerStepsOneCellEverySixFrames() {
        assertEquals(300, g.playerX);
        assertEquals(300, g.playerY);
        // Five frames leave the player in place; the sixth moves it one cell, 300 to 320, and its
        // cell is drawn in the current colour.
        draw(5);
        assertEquals(300, g.playerX);
        draw(1);
        assertEquals(320, g.playerX);
        assertEquals(300, g.playerY);
        assertTinted(g.currentColor, 330, 310);
    }

    @Test
    void arrowKeysTurnOntoTheOtherAxisOnly() {
        press(PApplet.UP);
        assertEquals(-1, g.playerDirY);
        press(PApplet.DOWN);
        // A press back along the current axis is ignored, as is any key after game over.
        assertEquals(-1, g.playerDirY);
        press(PApplet.LEFT);
        assertEquals(-1, g.playerDirX);
        press(PApplet.RIGHT);
        assertEquals(-1, g.playerDirX);
        g.gameOver = true;
        press(PApplet.UP);
        assertEquals(0, g.playerDirY);
    }

    @Test
    void newGameBringsFourTintedFlowers() {
        assertFlowersPlaced();
        draw(1);
        for (game.Flower f : g.flowers) assertTinted(f.c, f.x + 10, f.y + 10);
    }

    @Test
    void flowersKeepClearOfPlayerEdgesAndEachOther() {
        for (int i = 0; i < 1000; i++) {
            g.playerX = i % 30 * g.gridSize;
            // Walks the player across a 30 by 30 grid of cells; i=31 gives column 1, row 1.
            g.playerY = i / 30 % 30 * g.gridSize;
            g.currentColor = g.randomColor();
            g.spawnFlowers();
            assertFlowersPlaced();
        }
    }

    @Test
    void eatingScoresSpeedsUpAndReplacesFlowers() {
        Counted eats = new Counted("resources/eat.wav");
        g.eatSound = eats;
        // One cell right of the start, where a new game first steps.
        game.Flower eaten = flowerAt(320, 300, g.currentColor);
        g.movePlayer();
        assertEquals(1, g.score);
        // Speed goes from 10 to 11 with one flower eaten.
        assertEquals(11, g.speed);
        assertFalse(g.gameOver);
        assertFalse(g.flowers.contains(eaten));
        assertFlowersPlaced();
        assertEquals(1, eats.plays);
    }

    @Test
    void speedStopsAtMax() {
        g.speed = g.maxSpeed;
        flowerAt(320, 300, g.currentColor);
        g.movePlayer();
        assertEquals(g.maxSpeed, g.speed);
    }

    @Test
    void otherColourOrEdgeEndsTheGameWithoutEating() {
        // Any colour from colors other than the current one.
        int other = g.colors[0] == g.currentColor ? g.colors[1] : g.colors[0];
        game.Flower wrong = flowerAt(320, 300, other);
        g.movePlayer();
        assertTrue(g.gameOver);
        assertEquals(0, g.score);
        assertTrue(g.flowers.contains(wrong));

        g.initGame();
        // Heading right from 580, the next step leaves the board.
        g.playerX = 580;
        g.movePlayer();
        assertTrue(g.gameOver);
        assertEquals(0, g.score);
    }

    @Test
    void scoreStandsTopLeft() {
        g.score = 3;
        draw(1);
        assertTrue(g.texts.contains("Score: 3 at 10,10"));
    }

    @Test
    void gameOverShowsFinalScoreAndPlaysOnce() {
        Counted overs = new Counted("resources/gameover.wav");
        g.gameOverSound = overs;
        g.score = 2;
        g.playerX = 580;
        // At 5 the first draw moves the player; the two later game-over frames must not play the
        // sound again.
        g.frameCounter = 5;
        draw(3);
        assertTrue(g.gameOver);
        assertTrue(g.texts.contains("Game Over at 300,250"));
        assertTrue(g.texts.contains("Final Score: 2 at 300,300"));
        assertEquals(1, overs.plays);
    }

    @Test
    void clickInsideRestartStartsNewGame() {
        g.gameOver = true;
        g.score = 5;
        g.speed = 15;
        g.playerX = 580;
        g.playerDirX = 0;
        g.mouseX = 300;
        // Inside the restart area; the clicks below sit on its edges, which count as outside.
        g.mouseY = 375;
        g.mousePressed();
        assertFalse(g.gameOver);
        assertEquals(0, g.score);
        assertEquals(10, g.speed);
        assertEquals(300, g.playerX);
        assertEquals(1, g.playerDirX);
        assertFlowersPlaced();
    }

    @Test
    void clickOnRestartEdgeOrOutsideDoesNothing() {
        g.gameOver = true;
        int[][] clicks = { { 225, 375 }, { 375, 375 }, { 300, 350 }, { 300, 400 }, { 100, 100 } };
        for (int[] c : clicks) {
            g.mouseX = c[0];
            g.mouseY = c[1];
            g.mousePressed();
            assertTrue(g.gameOver);
        }
    }
}

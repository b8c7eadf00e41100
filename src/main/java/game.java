import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.sound.SoundFile;

public class game extends PApplet {
    SoundFile backgroundMusic, eatSound, gameOverSound;
    /**
     * Written by the loadSounds thread and read by draw on the animation thread, so volatile makes
     * the finished flag visible across threads.
     */
    volatile boolean loadingDone = false;
    int gridSize = 20, cols, rows;
    int playerX, playerY, playerDirX = 1, playerDirY = 0;
    /**
     * speed sets the frames per move as 60 / speed in integer division: 10 gives 6 frames, 15
     * gives 4, and 16 up to the cap of 20 all give 3.
     */
    int speed = 10, maxSpeed = 20, frameCounter = 0;
    int score = 0;
    /**
     * currentColor and every flower color come from this array, so a flower matches the player
     * only by exact int equality.
     */
    int[] colors = {color(255, 0, 0), color(0, 255, 0), color(0, 0, 255), color(255, 255, 0)};
    int currentColor;

    ArrayList<Flower> flowers;
    boolean gameOver = false;
    boolean hasPlayedGameOverSound = false;

    int safeDistance = 100, borderMargin = 50;

    PImage characterImg, flowerImg, backgroundImg;
    int restartButtonX, restartButtonY, restartButtonW, restartButtonH;

    public void setup() {

        // width and height come from settings(), so 600 / 20 gives 30 columns and 30 rows.
        cols = width / gridSize;
        rows = height / gridSize;

        characterImg = loadImage("resources/character.png");
        flowerImg = loadImage("resources/flower.png");
        backgroundImg = loadImage("resources/background.png");

        restartButtonW = 150;
        restartButtonH = 50;
        restartButtonX = (width - restartButtonW) / 2;
        restartButtonY = height / 2 + 50;

        // Sounds load in the background while the loading screen is shown
        thread("loadSounds");
        // initGame places the player and flowers without waiting for the sounds, and draw hides
        // the board behind the loading screen until loadingDone is set.
        initGame();
    }

    public void loadSounds() {
        backgroundMusic = new SoundFile(this, "resources/background.mp3");
        eatSound = new SoundFile(this, "resources/eat.wav");
        gameOverSound = new SoundFile(this, "resources/gameover.wav");
        // The music starts before loadingDone is set, so draw never calls a sound field that is
        // still unassigned.
        backgroundMusic.loop();
        loadingDone = true;
    }

    public void initGame() {
        // The start cell is the center cell snapped to the grid: 30 / 2 * 20 = 300.
        playerX = (cols / 2) * gridSize;
        playerY = (rows / 2) * gridSize;
        playerDirX = 1;
        playerDirY = 0;
        currentColor = randomColor();
        speed = 10;
        frameCounter = 0;
        score = 0;
        gameOver = false;
        hasPlayedGameOverSound = false;
        flowers = new ArrayList<Flower>();
        // This must run after currentColor and the player position are set, because the first
        // flower copies that color and every flower is kept safeDistance away from the player.
        spawnFlowers();
    }

    public void draw() {
        if (!loadingDone) {
            drawLoadingScreen();
            return;
        }

        image(backgroundImg, 0, 0, width, height);

        if (gameOver) {
            displayGameOver();
            return;
        }

        displayScore();

        // The player moves once every (60 / speed) frames
        frameCounter++;
        if (frameCounter >= 60 / speed) {
            frameCounter = 0;
            movePlayer();
        }

        drawCharacter();

        for (Flower flower : flowers) {
            flower.show();
        }

        // A flower still on the player's cell ends the game. An eaten flower was already removed,
        // and the respawned ones sit at least safeDistance away.
        if (checkCollision()) {
            gameOver = true;
        }

        // A wall or wrong-color hit in this frame lands here before the next frame shows the
        // overlay, and the flag keeps the sound to one play.
        if (gameOver && !hasPlayedGameOverSound) {
            gameOverSound.play();
            hasPlayedGameOverSound = true;
        }
    }

    public void drawLoadingScreen() {
        background(0);
        textAlign(CENTER, CENTER);
        fill(0, 255, 255);
        textSize(30);
        text("Loading...", width / 2, height - 50);
        pushMatrix();
        translate(width / 2, height / 2);
        // Both angles grow by 0.01 radians per frame, so the box spins at a rate tied to the frame
        // rate.
        rotateY(frameCount * 0.01f);
        rotateX(frameCount * 0.01f);
        stroke(0, 255, 255);
        noFill();
        strokeWeight(3);
        box(150);
        popMatrix();
    }

    public void displayGameOver() {
        // Draw the overlay on top regardless of depth
        hint(DISABLE_DEPTH_TEST);
        textAlign(CENTER, CENTER);
        textSize(32);
        fill(255, 0, 0);
        text("Game Over", width / 2, height / 2 - 50);
        
        fill(0); 
        textSize(24); 
        text("Final Score: " + score, width / 2, height / 2);
        fill(100, 100, 255); 
        stroke(0); 
        strokeWeight(2);
        rect(restartButtonX, restartButtonY, restartButtonW, restartButtonH, 10);

        // Vertically center the label inside the button
        float textY = restartButtonY + restartButtonH / 2 + (textAscent() - textDescent()) / 2 - 1;
   
        fill(255);
        textSize(20);
        // With only horizontal alignment given, vertical alignment falls back to the baseline, so
        // textY is used as the label's baseline.
        textAlign(CENTER);
        text("Restart", restartButtonX + restartButtonW / 2, textY);
        hint(ENABLE_DEPTH_TEST);
    }

    public void displayScore() {
        fill(0);
        textSize(24);
        textAlign(LEFT, TOP);
        text("Score: " + score, 10, 10);
    }

    public void drawCharacter() {
        tint(currentColor);
        image(characterImg, playerX, playerY, gridSize, gridSize);
        noTint();
    }

    public void keyPressed() {
        if (gameOver) return;

        // A turn is taken only across the current axis, so the player can never reverse straight
        // back onto itself.
        if (keyCode == UP && playerDirY == 0) {
            playerDirX = 0;
            playerDirY = -1;
        } else if (keyCode == DOWN && playerDirY == 0) {
            playerDirX = 0;
            playerDirY = 1;
        } else if (keyCode == LEFT && playerDirX == 0) {
            playerDirX = -1;
            playerDirY = 0;
        } else if (keyCode == RIGHT && playerDirX == 0) {
            playerDirX = 1;
            playerDirY = 0;
        }
    }

    public int randomColor() {
        // random(n) returns a float in [0, n), so the cast picks an index from 0 to 3.
        return colors[(int) random(colors.length)];
    }

    public void movePlayer() {
        playerX += playerDirX * gridSize;
        playerY += playerDirY * gridSize;
        // The bounds test runs after the step: at x 580, moving right gives 600, which is at least
        // width and ends the game.
        if (playerX < 0 || playerX >= width || playerY < 0 || playerY >= height) {
            gameOver = true;
            return;
        }
        // Iterating backward keeps remove(i) from skipping entries. The break stops at the first
        // flower on the cell, since spawning rejects shared cells.
        for (int i = flowers.size() - 1; i >= 0; i--) {
            Flower f = flowers.get(i);
            if (f.x == playerX && f.y == playerY) {
                if (f.c == currentColor) {
                    flowers.remove(i);
                    currentColor = randomColor();
                    if (speed < maxSpeed) speed++;
                    score++;
                    // spawnFlowers clears all remaining flowers and builds a fresh set around the
                    // new color.
                    spawnFlowers();
                    eatSound.play();
                } else {
                    gameOver = true;
                }
                break;
            }
        }
    }

    public void spawnFlowers() {
        flowers.clear();
        boolean playerFlowerSpawned = false;
        int attempts = 0;

        // First place one flower matching the player's current color
        while (!playerFlowerSpawned && attempts < 100) {
            Flower f = new Flower(currentColor);
            // The constructor snaps x and y into 40..540 on a 600 canvas, and the strict margin
            // test drops 40, so 60..540 stay valid.
            if (dist(f.x, f.y, playerX, playerY) >= safeDistance && f.x > borderMargin && f.x < width - borderMargin && f.y > borderMargin && f.y < height - borderMargin && !isFlowerAtLocation(f.x, f.y)) {
                flowers.add(f);
                playerFlowerSpawned = true;
            }
            attempts++;
        }

        // Three extra flowers get random colors, which may repeat each other or the player's
        // color.
        for (int i = 0; i < 3; i++) {
            boolean validFlower = false;
            attempts = 0;
            while (!validFlower && attempts < 100) {
                Flower f = new Flower(randomColor());
                if (dist(f.x, f.y, playerX, playerY) >= safeDistance && f.x > borderMargin && f.x < width - borderMargin && f.y > borderMargin && f.y < height - borderMargin && !isFlowerAtLocation(f.x, f.y)) {
                    flowers.add(f);
                    validFlower = true;
                }
                attempts++;
            }
        }
    }

    public boolean isFlowerAtLocation(int x, int y) {
        for (Flower f : flowers) {
            if (f.x == x && f.y == y) return true;
        }
        return false;
    }

    public boolean checkCollision() {
        for (Flower f : flowers) {
            if (f.x == playerX && f.y == playerY) return true;
        }
        return false;
    }

    class Flower {
        int x, y, c;
        Flower(int color) {
            this.c = color;
            // Random position snapped to the grid
            x = (int)(random(borderMargin, width - borderMargin) / gridSize) * gridSize;
            y = (int)(random(borderMargin, height - borderMargin) / gridSize) * gridSize;
        }
        public void show() {
            tint(c);
            image(flowerImg, x, y, gridSize, gridSize);
            noTint();
        }
    }

    public void mousePressed() {
        if (gameOver) {
            // The strict comparisons leave the button's exact edge pixels unclickable.
            if (mouseX > restartButtonX && mouseX < restartButtonX + restartButtonW &&
                mouseY > restartButtonY && mouseY < restartButtonY + restartButtonH) {
                // initGame resets the game-over flags and rebuilds the flowers, while the looping
                // music keeps playing.
                initGame();
            }
        }
    }
    public void settings() { 
    	// P3D is needed for the loading screen's box and rotations and for the depth-test hints.
    	size(600, 600, P3D); 
    }

    public static void main(String[] passedArgs) {
        // PApplet.main starts the sketch named by this class name, with any command-line arguments
        // added after it.
        String[] appletArgs = new String[] { "game" };
        if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
        } else {
          PApplet.main(appletArgs);
        }
      }
}

/*
 * Tests a falling-sand sketch by building it offscreen, setting its mouse and key fields directly
 * and calling its draw, input and physics methods, then checking grid cells, chunk states and
 * rendered pixels. The particle grid is read and written row-major through at and put. Element
 * codes 0, 1 and 2 are drawn as the three colours of the first test. Physics-only tests go through
 * run, which seeds chunk [0][0] as active and then alternates particlePhysics and updateChunks.
 * Chunks are 32 pixels wide, so a grid of 32 or fewer cells per side is a single chunk.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;
import processing.event.MouseEvent;

public class sandboxTest
{
  // The sketch as PApplet starts it, but drawing on an offscreen Java2D graphics with a surface
  // that needs no display, so that its own setup() runs.
  static sandbox sketch(int w, int h)
  {
    // The fields are set in an instance initializer so the graphics and surface exist before
    // setup() runs below.
    sandbox s = new sandbox() {{
      width = w;
      height = h;
      g = new PGraphicsJava2D();
      g.setParent(this);
      g.setSize(w, h);
      surface = new PSurfaceNone(g);
    }};
    s.setup();
    return s;
  }

  static void frame(sandbox s)  //one whole frame, then read back what reached the graphics
  {
    s.g.beginDraw();
    s.draw();
    s.g.endDraw();
    // loadPixels copies the finished frame into g.pixels, which the pixel checks read.
    s.g.loadPixels();
  }

  static void run(sandbox s, int frames)  //physics only, as draw orders it
  {
    // Only active chunks move particles, so without this seed a small grid would never change.
    s.chunkState[0][0] = 1;
    for (int f = 0; f < frames; f++) {
      s.particlePhysics();
      s.updateChunks();
    }
  }

  static int at(sandbox s, int x, int y)
  {
    return s.particles[x + y * s.width];
  }

  static void put(sandbox s, int x, int y, int e)
  {
    s.particles[x + y * s.width] = e;
  }

  static int count(sandbox s, int e)
  {
    int n = 0;
    for (int p : s.particles)
      if (p == e)
        n++;
    return n;
  }

  static int cyan(sandbox s, int x0, int y0, int x1, int y1)  //text pixels in a box
  {
    int n = 0;
    for (int x = x0; x < x1; x++)
      for (int y = y0; y < y1; y++) {
        int c = s.g.pixels[x + y * s.width];
        // Readout text is counted by this cyan test, which the black background, the white ring
        // and both element colours all fail.
        if (s.red(c) < 60 && s.green(c) > 180 && s.blue(c) > 180)
          n++;
      }
    return n;
  }

  static void hold(sandbox s, int button, int x, int y)
  {
    s.mousePressed = true;
    s.mouseButton = button;
    s.mouseX = x;
    s.mouseY = y;
  }

  static void press(sandbox s, char k)
  {
    s.keyPressed = true;
    s.key = k;
  }

  @Test
  void frameDrawsPaintedParticlesRingAndReadouts()
  {
    sandbox s = sketch(128, 96);
    assertEquals(128 * 96, s.particles.length);
    hold(s, PApplet.LEFT, 20, 15);
    frame(s);
    s.element = 2;
    s.mouseX = 60;
    frame(s);
    int[] colours = {s.color(0), s.color(194, 178, 128), s.color(212, 241, 249)};
    for (int x = 0; x < s.width; x++)
      for (int y = 0; y < 40; y++) {  //above the readouts
        // d is the squared distance from the cursor at (60,15); the brush ring is drawn white
        // where 64 < d < 100, between radius 8 and 10.
        int d = (x - 60) * (x - 60) + (y - 15) * (y - 15);
        int expected = d < 100 && d > 64 ? s.color(255) : colours[at(s, x, y)];
        assertEquals(expected, s.g.pixels[x + y * s.width], x + "," + y);
      }
    // Each frame painted a disc of radius 10 under the held left button, element 1 at (20,15) and
    // element 2 at (60,15).
    assertTrue(count(s, 1) > 250 && count(s, 2) > 250);
    assertTrue(cyan(s, 0, 40, s.width, s.height) > 0);
  }

  @Test
  void leftMouseFillsEmptyCellsInsideTheBrush()
  {
    sandbox s = sketch(64, 64);
    put(s, 48, 48, 2);
    hold(s, PApplet.LEFT, 48, 48);
    s.mouseParticles();
    // (57,48) is 9 from the centre, squared 81 < 100, so it fills; at 10 the squared distance 100
    // is not below the limit.
    assertEquals(1, at(s, 57, 48));  //squared distance 81
    assertEquals(0, at(s, 58, 48));  //100 is outside
    assertEquals(2, at(s, 48, 48));  //occupied cells stay
    // Painting wakes the chunk holding the centre, here [1][1] for (48,48).
    assertEquals(1, s.chunkState[1][1]);
    assertEquals(0, s.chunkState[0][0]);
  }

  @Test
  void rightMouseEmptiesCellsInsideTheBrush()
  {
    sandbox s = sketch(64, 64);
    java.util.Arrays.fill(s.particles, 1);
    hold(s, PApplet.RIGHT, 48, 48);
    s.mouseParticles();
    assertEquals(0, at(s, 48, 48));
    assertEquals(0, at(s, 48, 57));
    assertEquals(1, at(s, 48, 58));
    assertEquals(1, s.chunkState[1][1]);
  }

  @Test
  void heldKeyCyclesTheElementOnceUntilReleased()
  {
    sandbox s = sketch(64, 64);
    press(s, 'e');
    s.mouseParticles();
    // The second call sees the same held key and must not cycle again; after keyReleased the next
    // call cycles from 2 back to 1.
    s.mouseParticles();
    assertEquals(2, s.element);
    s.keyReleased();
    s.mouseParticles();
    assertEquals(1, s.element);
  }

  @Test
  void spacePausesPhysicsAndChunksAndShowsPaused()
  {
    sandbox s = sketch(128, 96);
    frame(s);
    // This box is where the paused readout appears, so it holds no text while running.
    assertEquals(0, cyan(s, 68, 62, 115, 80));
    put(s, 5, 0, 1);
    // A grain with open space below and a chunk at state 2 would both change on an unpaused frame.
    s.chunkState[0][0] = 2;
    press(s, ' ');
    frame(s);
    assertTrue(s.paused);
    assertEquals(1, at(s, 5, 0));
    assertEquals(2, s.chunkState[0][0]);
    assertTrue(cyan(s, 68, 62, 115, 80) > 0);
  }

  @Test
  void cTogglesChunkOutlines()
  {
    sandbox s = sketch(128, 96);
    s.chunkState[1][0] = 2;
    s.chunkState[2][0] = 1;
    press(s, 'c');
    frame(s);
    // Outlines are coloured by state: the state 2 chunk [1][0] draws green at x = 32, the state 1
    // chunk [2][0] magenta at x = 64.
    assertEquals(s.color(0, 255, 0), s.g.pixels[32 + 10 * s.width]);
    assertEquals(s.color(255, 0, 255), s.g.pixels[64 + 10 * s.width]);
    assertEquals(s.color(0), s.g.pixels[10 + 10 * s.width]);
    s.keyReleased();
    // 'c' is still held, so the next call after release toggles the outlines off again.
    s.mouseParticles();
    assertFalse(s.drawChunks);
  }

  @Test
  void wheelChangesBrushRadiusByTenNeverBelowTen()
  {
    sandbox s = sketch(64, 64);
    // A wheel count of -1 raises the radius from 10 to 20: paintSize is the squared radius 400 and
    // paintSizeOffset the squared inner ring radius 18, giving 324.
    s.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, -1));
    assertEquals(400, s.paintSize);
    assertEquals(324, s.paintSizeOffset);
    s.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, 1));
    s.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, 1));
    // Two steps down go from 20 to 10 and then stay at 10, so paintSize returns to 100.
    assertEquals(100, s.paintSize);
    assertEquals(64, s.paintSizeOffset);
  }

  @Test
  void sandFallsAndPiles()
  {
    sandbox s = sketch(8, 8);
    put(s, 4, 0, 1);
    put(s, 4, 7, 1);
    run(s, 100);
    assertEquals(1, at(s, 4, 7));
    // The falling grain lands on the bottom one and slides off to one side.
    assertEquals(1, at(s, 3, 7) + at(s, 5, 7));
    assertEquals(2, count(s, 1));
  }

  @Test
  void waterSpreadsSidewaysAndSandDoesNot()
  {
    sandbox s = sketch(8, 1);
    put(s, 0, 0, 2);
    put(s, 7, 0, 1);
    // In one row nothing can fall, so only sideways moves remain; the water leaves x = 0 while the
    // sand at x = 7 stays.
    run(s, 20);
    assertEquals(0, at(s, 0, 0));
    assertEquals(1, count(s, 2));
    assertEquals(1, at(s, 7, 0));
  }

  @Test
  void sandSinksThroughWater()
  {
    sandbox s = sketch(1, 4);
    put(s, 0, 2, 1);
    put(s, 0, 3, 2);
    // The grain above swaps with the water below it.
    run(s, 50);
    assertEquals(1, at(s, 0, 3));
    assertEquals(2, at(s, 0, 2));
  }

  @Test
  void onlyActiveChunksMoveAndAMoveWakesTheChunksAround()
  {
    sandbox s = sketch(64, 64);
    put(s, 32, 31, 1);  //left edge of chunk [1][0]
    s.particlePhysics();
    // Chunk [1][0] starts at state 0, so its grain does not move.
    assertEquals(1, at(s, 32, 31));
    s.chunkState[1][0] = 1;
    // The loop allows up to 10 frames for the move and stops as soon as the cell empties.
    for (int f = 0; f < 10 && at(s, 32, 31) == 1; f++)
      s.particlePhysics();
    assertEquals(0, at(s, 32, 31));
    assertEquals(1, at(s, 31, 32) + at(s, 32, 32) + at(s, 33, 32));
    // The grain's new chunk in row 1 and the neighbouring chunk [0][0] are both set to state 2.
    assertEquals(2, s.chunkState[at(s, 31, 32) == 1 ? 0 : 1][1]);
    assertEquals(2, s.chunkState[0][0]);
    s.updateChunks();
    // With nothing moving, updateChunks ages a chunk from 2 to 1 and then to 0.
    assertEquals(1, s.chunkState[0][0]);
    s.updateChunks();
    assertEquals(0, s.chunkState[0][0]);
  }
}

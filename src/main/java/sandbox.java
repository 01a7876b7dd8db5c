/*
 * A falling-sand sandbox that runs in a full-screen Processing window. Each frame, draw records
 * mouse and key input, steps sand and water through the particles grid, paints the grid into the
 * pixel buffer and overlays a status line. The screen is split into chunkSize-square chunks, and
 * chunkState marks which chunks are active, so physics skips idle regions. The mouse sets a chunk
 * to 1, a moving particle sets its chunks to 2, and updateChunks decrements every nonzero state
 * once per unpaused frame. A single xorshift state supplies the scan direction, the neighbour
 * choice and the viscosity rolls.
 */
import processing.core.PApplet;
import processing.event.MouseEvent;

public class sandbox extends PApplet
{
  int[] particles;             //particle array 0 = empty, nonzero = element
  boolean[] pixelUpdates;      //which pixels were updated
  int[][] chunkState;          //chunk state array
  int widthChunks;             //size of chunk arrays
  int heightChunks;
  int chunkSize = 32;          //size of a chunk

  boolean paused = false;      //start unpaused
  boolean drawChunks = false;  //don't draw chunks

  /**
   * Index 0 is spacebar, 1 is 'c' and 2 is 'e'. A flag is set when its key is handled and cleared
   * in keyReleased, so holding a key toggles only once.
   */
  boolean pressed[] = new boolean[3];  //what buttons are pressed, to enforce singular presses
  /**
   * Holds the squared brush radius, because it is compared against squared distances; 100 means
   * radius 10. paintSizeOffset is the squared inner radius of the drawn rim, 8 squared.
   */
  int paintSize = 100;
  int paintSizeOffset = 64;

  int xorshift = 3;  //for fast psuedorandom numbers
  int widthheight;

  int element = 1;  //initial element

  /**
   * Densities and viscosities are indexed by the element id stored in particles, so their order
   * must stay air, sand, water.
   */
  float airDensity = 1.239f;
  float sandDensity = 1500;
  float waterDensity = 997;
  float[] density = {airDensity, sandDensity, waterDensity};

  float airViscosity = 1;
  float sandViscosity = 63;
  float waterViscosity = 31;
  float[] viscosity = {airViscosity, sandViscosity, waterViscosity};

  /**
   * Each Start field holds millis() at the start of a draw stage, and each Total field holds that
   * stage's smoothed duration, shown by userInterface.
   */
  float totalMillisStart;
  float totalMillisTotal;
  float loadPixelsMillisStart;
  float loadPixelsMillisTotal;
  float mouseParticlesMillisStart;
  float mouseParticlesMillisTotal;
  float particlePhysicsMillisStart;
  float particlePhysicsMillisTotal;
  float drawParticlesMillisStart;
  float drawParticlesMillisTotal;
  float updatePixelsMillisStart;
  float updatePixelsMillisTotal;
  float userInterfaceMillisStart;
  float userInterfaceMillisTotal;
  float updateChunksMillisStart;
  float updateChunksMillisTotal;

  /**
   * width and height are already final here because settings chose full screen. ceil covers
   * partial edge chunks; for example, a height of 1080 gives 33.75, rounded up to 34 chunk rows.
   */
  public void setup()
  {
    frameRate(144);
    widthheight = width * height;             //set up variables
    particles = new int[widthheight];
    pixelUpdates = new boolean[widthheight];
    widthChunks = ceil((float) width / chunkSize);
    heightChunks = ceil((float) height / chunkSize);
    chunkState = new int[widthChunks][heightChunks];
  }

  public void draw()
  {
    totalMillisStart = millis();
    loadPixelsMillisStart = millis();
    loadPixels();      //send pixels to array
    // Exponential moving average: 99% of the old value plus 1% of the new sample, so each timing
    // settles over roughly a hundred frames.
    loadPixelsMillisTotal = (loadPixelsMillisTotal * .99f) + (.01f * (millis() - loadPixelsMillisStart));
    mouseParticlesMillisStart = millis();
    mouseParticles();  //handle mouse particles
    mouseParticlesMillisTotal = (mouseParticlesMillisTotal * .99f) + (.01f * (millis() - mouseParticlesMillisStart));
    particlePhysicsMillisStart = millis();
    particlePhysics();  //update particles
    particlePhysicsMillisTotal = (particlePhysicsMillisTotal * .99f) + (.01f * (millis() - particlePhysicsMillisStart));
    drawParticlesMillisStart = millis();
    drawParticles();    //put particles onscreen
    drawParticlesMillisTotal = (drawParticlesMillisTotal * .99f) + (.01f * (millis() - drawParticlesMillisStart));
    updatePixelsMillisStart = millis();
    // Physics runs before drawing, so each frame shows the newly stepped grid. updateChunks runs
    // last, so states set this frame stay nonzero for the next physics pass.
    updatePixels();   //display pixels
    updatePixelsMillisTotal = (updatePixelsMillisTotal * .99f) + (.01f * (millis() - updatePixelsMillisStart));
    userInterfaceMillisStart = millis();
    userInterface();  //put interface element over particles
    userInterfaceMillisTotal = (userInterfaceMillisTotal * .99f) + (.01f * (millis() - userInterfaceMillisStart));
    updateChunksMillisStart = millis();
    updateChunks();
    updateChunksMillisTotal = (updateChunksMillisTotal * .99f) + (.01f * (millis() - updateChunksMillisStart));
    totalMillisTotal = (totalMillisTotal * .99f) + (.01f * (millis() - totalMillisStart));
  }

  public void drawParticles()
  {
    for (int i = 0; i < widthheight; i++) {           //for each particle on screen
      switch (particles[i]) {  //set up basic particle colors
      case 0:
        pixels[i] = color(0);
        break;
      case 1:
        pixels[i] = color(194, 178, 128);
        break;
      case 2:
        pixels[i] = color(212, 241, 249);
        break;
      }      
      
      if (pixelUpdates[i])  //update if a pixel was placed or removed
        pixels[i] = color(255, 0, 0);

      // Squared distance from the mouse, with the pixel position found from its flat index. The
      // ring lies between offset and size, e.g. 64 < d < 100 is a rim about 2 px wide.
      float distance = sq(i % width - mouseX) + sq(i / width - mouseY);

      if (distance < paintSize && distance > paintSizeOffset)  //draw a little circle for brush radius
        pixels[i] = color(255);
    }
  }


  /**
   * Neighbour lookups need this before reading particles, because x = -1 or x = width would
   * otherwise wrap into the previous or next row instead of failing.
   */
  public boolean inBoundsCheck(int x, int y)   //checks for valid array indexing
  {
    if (x >= 0 && y >= 0 && x < width && y < height) 
      return true;
    return false;
  }

  public void mouseParticles()
  {
    // Scans the whole screen every frame the mouse is held. Left click fills only empty cells and
    // right click clears only filled ones, and each edit wakes its chunk with state 1.
    if (mousePressed) {              //if mouse is pressed
      for (int x = 0; x < width; x++)  //go over array
        for (int y = 0; y < height; y++) {
          float distance = sq(x - mouseX) + sq(y - mouseY);  //get radius from cursor
          if (distance < paintSize) {              //if in radius
            if (mouseButton == LEFT && particles[x + (y * width)] == 0) {    //if left click
              particles[x + (y * width)] = element;                           //place selected element
              chunkState[x / chunkSize][y / chunkSize] = 1;
            } else if (mouseButton == RIGHT && particles[x + (y * width)] != 0) {  //else if right click
              particles[x + (y * width)] = 0;                                   //delete
              chunkState[x / chunkSize][y / chunkSize] = 1;
            }
          }
        }
    }

    if (keyPressed) {                       //if key is pressed
      if (!pressed[0] && key == ' ') {      //and it is spacebar and spacebar is not pressed
        paused = !paused;                   //toggle pause
        pressed[0] = true;                  //set spacebar to active state
      }
      if (!pressed[1] && key == 'c') {      //key is c and c is not pressed
        drawChunks = !drawChunks;           //toggle chunks
        pressed[1] = true;                  //set c to active state
      }
      if (!pressed[2] && key == 'e') {      //key is e and e is not pressed
        element++;                          //go to next element
        if (element > 2)                    //if past last element, go to 1
          element = 1;  
        pressed[2] = true;                  //e to active state
      }
    }
  }

  public void keyReleased()
  {
    if (key == ' ')             //spacebar no longer pressed
      pressed[0] = false;
    if (key == 'c')             //c no longer pressed
      pressed[1] = false;
    if (key == 'e')             //e no longer pressed
      pressed[2] = false;
  }

  public void mouseWheel(MouseEvent event)    //changing paintSize
  {
    // A count of zero or more (scroll down) passes this test and shrinks the radius. At radius 20,
    // paintSize 400 becomes (20-10)^2 = 100. At radius 10 the result is 0, which the clamp below
    // raises back to 100.
    if (abs(event.getCount()) == event.getCount())  //scrolling down? or up
      paintSize = (int) sq(sqrt(paintSize) - 10);   //reduce radius by 10
    else
      paintSize = (int) sq(sqrt(paintSize) + 10);   //increase radius by 10
    if (paintSize < 100)  //cannot be smaller than 100
      paintSize = 100;
    paintSizeOffset = (int) sq(sqrt(paintSize) - 2);  //radius for rim
  }

  public void particlePhysics()
  {

    if (!paused) {  //don't update if paused
      // abs of the generator fits in 31 bits, so shifting right by 30 leaves 0 or 1, and each
      // direction is picked about half the time.
      boolean leftToRight = abs(xorshift()) >> 30 == 0;  //randomly iterate L->R or R->L
      if (leftToRight) {
        // Chunk rows and the rows inside each chunk go bottom to top. A particle that moves down
        // lands in a row already visited, so it is not moved again in the same pass.
        for (int y = heightChunks - 1; y > -1; y--) {
          for (int x = 0; x < widthChunks; x++) {
            if (chunkState[x][y] == 0)
              continue;
             for (int i = x * chunkSize; i < x * chunkSize + chunkSize; i++)      //for every pixel
              for (int j = y * chunkSize + chunkSize - 1; j > y * chunkSize - 1; j--) {
                // Chunks in the last column or row can stick out past the screen, so pixels
                // outside it are skipped.
                if(j<height && i <width)
                  updateParticles(i, j);
              }
          }
        }
          return;
      }        
        // Right-to-left pass, mirroring the one above. Alternating the direction at random keeps
        // diagonal flow from always favouring one side.
        for (int y = heightChunks - 1; y > -1; y--) {
          for (int x = widthChunks - 1; x > -1; x--) {
            if (chunkState[x][y] == 0)
              continue;
            for (int i = x * chunkSize + chunkSize - 1; i > x * chunkSize - 1; i--)    
              for (int j = y * chunkSize + chunkSize - 1; j > y * chunkSize - 1; j--) {
                if(j<height && i <width)
                  updateParticles(i, j);
              }
          }
      }
    }
  }

  public void updateParticles(int i, int j)
  {
    // Empty cells and unknown ids fall through without doing anything.
    switch (particles[i + j * width]) {
    case 1: 
      updateSand(i, j);
      break;
    case 2: 
      updateWater(i, j); 
      break;
    }
  }

  public void updateSand(int i, int j)
  {
    // options collects the open targets among down, down-left and down-right, and index counts
    // them. A target is open if its occupant is less dense than sand, i.e. air or water.
    int options[] = new int[3];
    int index = 0;
    int down = i + (j + 1) * width;
    int left = i - 1 + (j + 1) * width;
    int right = i + 1 + (j + 1) * width;

    if (inBoundsCheck(i, j + 1) && density[particles[down]] < sandDensity)
      options[index++] = 0;

    if (inBoundsCheck(i - 1, j + 1) && density[particles[left]] < sandDensity)
      options[index++] = 1;

    if (inBoundsCheck(i + 1, j + 1) && density[particles[right]] < sandDensity)
      options[index++] = 2;

    if (index == 0)
      return;

    // Picks one open target through the generator modulo the count; with two options, an even
    // value takes the first.
    switch (options[ abs(xorshift()) % index]) {
    case 0: 
      // Reads the last generated value without advancing the generator. Shifting right by 25 gives
      // 0..63, so sand enters air unless the roll is 0 or 1, enters water about half the time, and
      // is never beaten by a viscosity of 63.
      if (abs(xorshift) >> 25 > viscosity[particles[down]] ) {
        // Swaps the two cells, so a displaced water particle moves up into the cell the sand left.
        particles[i + j * width] = particles[down]; 
        particles[down] = 1;
        chunkState[i / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    case 1: 
      if (abs(xorshift) >> 25 > viscosity[particles[left]]) { 
        particles[i + j * width] = particles[left]; 
        particles[left] = 1;
        chunkState[(i - 1) / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    case 2: 
      if (abs(xorshift) >> 25 > viscosity[particles[right]]) {
        particles[i + j * width] = particles[right]; 
        particles[right] = 1;
        chunkState[(i + 1) / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    }
    // Wakes the chunk above, because particles resting on this one may now fall. For j = 0, (j -
    // 1) / chunkSize truncates to 0 in Java, so the index stays valid.
    chunkState[i / chunkSize][(j - 1) / chunkSize] = 2;
    // A particle on a chunk's left or right edge also wakes the neighbouring chunk, so sideways
    // moves across the border are picked up; the screen edges have no neighbour.
    if(i % chunkSize == 0 && i!=0)
      chunkState[i / chunkSize - 1][j / chunkSize] = 2;
    else if(i % chunkSize == chunkSize - 1 && i != width -1)
      chunkState[i / chunkSize + 1][j / chunkSize] = 2;
  }

  public void updateWater(int i, int j)
  {
    // Same scheme as sand, with two extra sideways targets in the same row. Only air is less dense
    // than water, so water never displaces sand.
    int options[] = new int[5];
    int index = 0;
    int down = i + (j + 1) * width;
    int leftdown = i - 1 + (j + 1) * width;
    int rightdown = i + 1 + (j + 1) * width;
    int left = i - 1 + j * width;
    int right = i + 1 + j * width;

    if (inBoundsCheck(i, j + 1) && density[particles[down]] < waterDensity)
      options[index++] = 0;

    if (inBoundsCheck(i - 1, j + 1) && density[particles[leftdown]] < waterDensity)
      options[index++] = 1;

    if (inBoundsCheck(i + 1, j + 1) && density[particles[rightdown]] < waterDensity)
      options[index++] = 2;

    if (inBoundsCheck(i - 1, j)&& density[particles[left]] < waterDensity)
      options[index++] = 3;

    if (inBoundsCheck(i + 1, j)&& density[particles[right]] < waterDensity)
      options[index++] = 4;

    if (index == 0)
      return;

    switch (options[ abs(xorshift()) % index]) {
    case 0: 
      if (abs(xorshift) >> 25 > viscosity[particles[down]]) { 
        particles[i + j * width] = particles[down]; 
        particles[down] = 2;
        chunkState[i / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    case 1: 
      if (abs(xorshift) >> 25 > viscosity[particles[leftdown]]) {
        particles[i + j * width] = particles[leftdown]; 
        particles[leftdown] = 2; 
        chunkState[(i - 1) / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    case 2: 
      if (abs(xorshift) >> 25 > viscosity[particles[rightdown]]) { 
        particles[i + j * width] = particles[rightdown]; 
        particles[rightdown] = 2;
        chunkState[(i + 1) / chunkSize][(j + 1) / chunkSize] = 2;
      }
      break;
    case 3: 
      if (abs(xorshift) >> 25 > viscosity[particles[left]]) {
        particles[i + j * width] = particles[left]; 
        particles[left] = 2;
        chunkState[(i - 1) / chunkSize][j / chunkSize] = 2;
      }
      break;
    case 4: 
      if (abs(xorshift) >> 25 > viscosity[particles[right]]) { 
        particles[i + j * width] = particles[right]; 
        particles[right] = 2;
        chunkState[(i + 1) / chunkSize][j / chunkSize] = 2;
      }
      break;
    }
    chunkState[i / chunkSize][(j - 1) / chunkSize] = 2;
    if(i % chunkSize == 0 && i!=0)
      chunkState[i / chunkSize - 1][j / chunkSize] = 2;
    else if(i % chunkSize == chunkSize - 1 && i != width -1)
      chunkState[i / chunkSize + 1][j / chunkSize] = 2;
  }

  /**
   * Skipped while paused, so the active chunks and the chunk overlay stay frozen until play
   * resumes.
   */
  public void updateChunks()
  {
    if (!paused)  
      for (int i = 0; i < widthChunks; i++)
        for (int j = 0; j < heightChunks; j++)
          if(chunkState[i][j] != 0)
            chunkState[i][j]--;
  }
  
  public void userInterface()
  {   
    if (drawChunks) {
      for (int i = 0; i < widthChunks; i++)
        for (int j = 0; j < heightChunks; j++) {
          // Green marks chunks woken by physics and magenta marks chunks woken by the mouse. The
          // rectangle is drawn one pixel smaller so neighbouring outlines stay apart.
          if(chunkState[i][j] == 2)
              stroke(0,255,0);
          else if(chunkState[i][j] == 1)
              stroke(255,0,255);
          if (chunkState[i][j] != 0) {
            noFill();
            rect(i * chunkSize, j * chunkSize, chunkSize - 1, chunkSize - 1);
          }
        }
    }

    // The timings row and the label row above it use the same x positions, 100 px apart, so each
    // value sits under its stage name.
    fill(0, 255, 255);                                //set text color
    
    if (paused)
      text("PAUSED", width - 60, height - 20);        //display pause

    text(frameRate, 20, height -20);
    
    text(totalMillisTotal, 120, height -20);
    text(loadPixelsMillisTotal, 220, height -20);
    text(mouseParticlesMillisTotal, 320, height -20);
    text(particlePhysicsMillisTotal, 420, height -20);
    text(drawParticlesMillisTotal, 520, height -20);
    text(updatePixelsMillisTotal, 620, height -20);
    text(userInterfaceMillisTotal, 720, height -20);
    text(updateChunksMillisTotal, 820, height -20);
    
    text("frameRate", 20, height -40);
    
    text("total", 120, height -40);
    text("loadPixels", 220, height -40);
    text("mouseParticles", 320, height -40);
    text("particlePhysics", 420, height -40);
    text("drawParticles", 520, height -40);
    text("updatePixels", 620, height -40);
    text("userInterface", 720, height -40);
    text("updateChunks", 820, height -40);
  }

  /**
   * Advances the shared state with shift-xor steps of 13, 17 and 5 and returns it. Every call
   * changes what later callers get, including the viscosity rolls that read the field directly.
   */
  public int xorshift()   //fast random number generator
  {
    xorshift ^= xorshift << 13;
    xorshift ^= xorshift >> 17;
    xorshift ^= xorshift << 5;
    return xorshift;
  }
  
  /**
   * Processing calls settings before setup, and full-screen mode and the renderer can only be
   * chosen here. noSmooth turns off anti-aliasing.
   */
  public void settings() {  
    fullScreen("processing.awt.PGraphicsJava2D");
    noSmooth();
    
  }
  
 public static void main(String[] passedArgs) {
    // The last entry is the sketch class name that PApplet.main starts. Command-line arguments are
    // appended after the fixed options.
    String[] appletArgs = new String[] { "--full-screen","--bgcolor=#666666", "--stop-color=#cccccc", "sandbox" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  }

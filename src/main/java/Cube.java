/*
 * Draws a wireframe cube that spins about its own centre. The eight corners are mutable and are
 * rotated a little more on each draw, by angles proportional to the time elapsed since the
 * previous draw, so the orientation builds up over the sequence of times passed in. Each of the
 * twelve edges is projected by a perspective divide and drawn as four offset Bresenham lines to
 * give a two-pixel stroke. init must run before draw to create the corners and reset the time
 * base.
 */
import java.awt.Point;

final class Cube extends Effect {
 private Vertex[] v; //the 8 vertices
 private Vertex rotateVertex; //rotate around this vertex
 /**
  * Starts at 0, so the first draw after init rotates by the full time value passed in.
  */
 private int lasttime;
 private int color;
 
 public Cube(int width, int height, int color) {
  super(width,height);	 
  this.color=color;	 
 }

 public final void init(){
  v=new Vertex[8];
  v[0]=new Vertex( 1, -1, 2);
  v[1]=new Vertex(-1, -1, 2);
  v[2]=new Vertex(-1,  1, 2);
  v[3]=new Vertex( 1,  1, 2);
 
  v[4]=new Vertex( 1, -1, 4);
  v[5]=new Vertex(-1, -1, 4);
  v[6]=new Vertex(-1,  1, 4);
  v[7]=new Vertex( 1,  1, 4);
 
  // (0,0,3) is the midpoint between the z=2 and z=4 faces, so the cube turns in place.
  rotateVertex=new Vertex(0, 0, 3);
  lasttime=0;
 }
 
 public final void setColor(int color){
 	this.color = color;
 }
 
 public final void draw(int[] lp,int time){
  draw(lp,time,true);	 
 }
 
 public final void draw(int[] lp, int time, boolean repaint){
  int  diff = time-lasttime;
  lasttime  = time;
  
  if (repaint)	 
   Caffeine.arraySet(lp,0);
  
  // Angles are in radians; a gap of 900 time units turns the cube 1 radian about Z.
  float az = diff/900f;
  float ay = diff/1200f;
  float ax = diff/1300f;

  for(int i=0;i<v.length;i++){
   rotateZ(v[i],az,rotateVertex);
   rotateY(v[i],ay,rotateVertex);
   rotateX(v[i],ax,rotateVertex);
  }
  
  drawVertexLine(v[0], v[1],lp);
  drawVertexLine(v[1], v[2],lp);
  drawVertexLine(v[2], v[3],lp);
  drawVertexLine(v[3], v[0],lp);
 
  drawVertexLine(v[4], v[5],lp);
  drawVertexLine(v[5], v[6],lp);
  drawVertexLine(v[6], v[7],lp);
  drawVertexLine(v[7], v[4],lp);
  
  drawVertexLine(v[0], v[4],lp);
  drawVertexLine(v[1], v[5],lp);
  drawVertexLine(v[2], v[6],lp);
  drawVertexLine(v[3], v[7],lp);
 }
 
 private final void rotateZ(Vertex v, float r, Vertex e){
  // Converts the offset from e to a radius and angle, adds r to the angle and converts back, so
  // distance to e is kept and z is untouched.
  float ds=(float)Math.sqrt((v.x-e.x)*(v.x-e.x)+(v.y-e.y)*(v.y-e.y));
  float a =(float)Math.atan2(v.y-e.y,v.x-e.x)+r;
  v.x=e.x+(float)(ds*Math.cos(a));
  v.y=e.y+(float)(ds*Math.sin(a));  
 }	 
 
 private final void rotateY(Vertex v, float r, Vertex e){
  float ds=(float)Math.sqrt((v.x-e.x)*(v.x-e.x)+(v.z-e.z)*(v.z-e.z));
  float a =(float)Math.atan2(v.z-e.z,v.x-e.x)+r;
  v.x=e.x+(float)(ds*Math.cos(a));
  v.z=e.z+(float)(ds*Math.sin(a));  
 }	 
  
 private final void rotateX(Vertex v, float r, Vertex e){
  float ds=(float)Math.sqrt((v.y-e.y)*(v.y-e.y)+(v.z-e.z)*(v.z-e.z));
  float a =(float)Math.atan2(v.z-e.z,v.y-e.y)+r;
  v.y=e.y+(float)(ds*Math.cos(a));
  v.z=e.z+(float)(ds*Math.sin(a));  
 }
 
 private final void drawVertexLine(Vertex v1, Vertex v2, int[] lp){
  Point p1 = getScreenCoord(v1);
  Point p2 = getScreenCoord(v2);
  drawLine(p1.x  ,p1.y  ,p2.x  ,p2.y  ,color,lp);
  drawLine(p1.x+1,p1.y  ,p2.x+1,p2.y  ,color,lp);
  drawLine(p1.x  ,p1.y+1,p2.x  ,p2.y+1,color,lp);
  // Drawing the edge at four one-pixel offsets gives a two-pixel-thick line.
  drawLine(p1.x+1,p1.y+1,p2.x+1,p2.y+1,color,lp);
 }
 
 private final Point getScreenCoord(Vertex v){
  int x=0,y=0;
  float tx,ty;
  // The projected window spans -1.6..1.6 horizontally and -1.2..1.2 vertically; points outside it
  // give null.
  final float xdiff=3.2f,ydiff=2.4f;		
	
  ty = v.y*1.5f/v.z;
  tx = v.x*1.5f/v.z;
  
  if (ty<-ydiff/2 || ty>ydiff/2) return null;
  if (tx<-xdiff/2 || tx>xdiff/2) return null;
 
  // The y axis is flipped so positive y is up. At 320x240 the corner (1,-1,2) projects to tx=0.75,
  // ty=-0.75, giving screen (235,195).
  y = (int)(height*(ydiff/2-ty)/ydiff);
  x = (int)(width*(tx-(-xdiff/2))/xdiff);
 
  return new Point(x,y);		
 }

 private final class Vertex{
  public float x,y,z;
  public Vertex(float x, float y, float z){
   this.x = x; this.y = y; this.z = z;
  }
 }
 
 // Bresenham line, stepping along the major axis
 private final void drawLine(int x1, int y1, int x2, int y2, int c, int[] lp) {		
  int dx = x2 - x1;
  int dy = y2 - y1;

  int dx1 = dx < 0 ? -dx : dx;
  int dy1 = dy < 0 ? -dy : dy;

  int sx = dx < 0 ? -1 : dx > 0 ? 1 : 0;
  int sy = dy < 0 ? -1 : dy > 0 ? 1 : 0;

  // The error counter starts at half the major length, so the minor coordinate steps at the
  // midpoint of each run.
  int py = dy1 >> 1;
  int px = dx1 >> 1;

  int x = x1, y = y1;
  // No clipping is done, so both endpoints must lie inside the width x height buffer.
  lp[y*width + x] = c;

  if (dx1 >= dy1)
  {
   for (int i = 0; i < dx1; i++) {
    px += dy1;
    if (px >= dx1) {
     px -= dx1;
     y += sy;
    }
    x += sx;
    lp[y*width + x] = c;
   }
   return;
  }
  for (int i = 0; i < dy1; i++) {
   py += dx1;
   if (py >= dy1) {
    py -= dy1;
    x += sx;
   }
   y += sy;
   lp[y*width + x] = c;
  }
 } 	
}

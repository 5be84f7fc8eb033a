/**
 * Base for effects whose size is fixed at construction, with an optional setup step and an
 * abstract draw.
 */
abstract class Effect {
 protected int width,height;	
 
 public Effect(int width, int height){
  this.width=width;
  this.height=height;
 }
  
 public void init() {}
	 
 public abstract void draw(int[] b, int t);
}

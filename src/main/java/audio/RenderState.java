package audio;

public interface RenderState {

	void begin();

	void bind();

	void end();

	
	void setOffset(int x, int y);
	void setFilter(int magFilter);
	
	
	/**
	 * hasCapability gives a yes/no test; getCapability returns a numeric value.
	 */
	boolean hasCapability(int dither);
	int getCapability(int capability);

	void reset();
	void setSize(int width, int height);
	void setBlend(boolean enable);
	void setTexture(int texIndex);

	void setCull(int cullState);
	void setDepth(int depth);
}

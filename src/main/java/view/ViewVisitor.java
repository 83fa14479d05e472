package view;

/**
 * Supplies flags by key and hears when a view's enabled flag changes.
 */
public interface ViewVisitor
{
	void visit(View2 view);

	boolean consumeKey(int key);
}

/*
 * Callback for view enabled-state changes and for testing integer condition codes.
 */
package view;

public interface ViewVisitor
{
	void onEnabledChanged(View view);

	boolean testCondition(int condition);
}

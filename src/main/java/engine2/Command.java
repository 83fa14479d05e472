/*
 * Immutable value: the constructor sets all three public final fields once, and listeners only
 * read them.
 */
package engine2;

/**
 * A command a screen reports to its listener, MIDP Command style: a label, a kind (1 screen) and a
 * priority.
 */
public class Command
{
	public final String label;
	public final int kind;
	public final int priority;

	public Command(String label, int kind, int priority)
	{
		this.label = label;
		this.kind = kind;
		this.priority = priority;
	}
}

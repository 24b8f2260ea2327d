/*
 * Runnable that revalidates one LayoutPanel; layoutContent queues it with invokeLater after a
 * scroll bar's visibility changes.
 */
package ice.pilots.html4.swing;

class RevalidateTask
	implements Runnable
{
	public void run()
	{
		panel.revalidate();
	}


	RevalidateTask(LayoutPanel pnl)
	{
		panel = pnl;
	}


	final LayoutPanel	panel;
}

package ice.pilots.html4.swing;

/**
 * A child of the layout panel that places itself at its box's document position less the scroll
 * offset.
 */
interface PositionedComponent {
	/**
	 * The offset is subtracted, so larger scroll values move the component up and left.
	 */
	void syncLocation(int scrollX, int scrollY);
}

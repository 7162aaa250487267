package unnamed;

// Host that lets a fragment lock or unlock the navigation drawer (MainActivity).
public interface NavigationDrawerHandler {
	void setDrawerDisabled(boolean disabled);
}

package unnamed;

// Host that locks or unlocks the navigation drawer (MainActivity).
public interface DrawerLockHost {
	void setDrawerLocked(boolean isLocked);
}

package unnamed;

// The activity that hosts MainFragment (MainActivity).
public interface FragmentHost {
	void updateVisibility(boolean visible);
}

package unnamed;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorvetia.main.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Base of the full-screen fragments whose layout has a toolbar (id toolbar) with a title and a back arrow. */
public class ToolbarFragment extends Fragment {
	protected void setUpToolbar(View view, Function0<Unit> onBack, String title) {
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(title);
		toolbar.setNavigationOnClickListener(v -> onBack.invoke());
	}
}

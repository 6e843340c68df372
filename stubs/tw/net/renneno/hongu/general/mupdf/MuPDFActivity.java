// Stand-in for the MuPDF viewer, which is not served here: it shows the path of the file it opens.
package tw.net.renneno.hongu.general.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView path = new TextView(this);
		path.setText(getIntent().getData().getPath());
		setContentView(path);
	}
}

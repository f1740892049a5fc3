// What data binding generates for res/layout/fragment_connect_lite.xml.
package app.welveria.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.welveria.R;

/**
 * Holds direct references to the connect screen's views, each looked up once by id under the given
 * root; findViewById leaves a field null if the layout lacks that id.
 */
public class FragmentConnectLiteBinding extends ViewDataBinding {
    public final LinearLayout llAddView;
    public final EditText editPassword;
    public final ImageButton ibPassword;
    public final TextView tvStatus;
    public final TextView speedtextd;
    public final TextView speedtextu;
    public final TextView expiryview;
    public final Button btnConnectDisconnect;
    public final View overlay;
    public final ProgressBar progressbar;
    public final ImageView ivNetwork;

    /**
     * Searches only under root, so root must be the inflated connect layout. The tests read
     * status, speeds, the button and the password field through these fields.
     */
    public FragmentConnectLiteBinding(View root) {
        super(root);
        // Uses the generic findViewById, which infers each field's view type, so no casts are
        // needed.
        llAddView = root.findViewById(R.id.llAddView);
        editPassword = root.findViewById(R.id.editPassword);
        ibPassword = root.findViewById(R.id.ibPassword);
        tvStatus = root.findViewById(R.id.tvStatus);
        speedtextd = root.findViewById(R.id.speedtextd);
        speedtextu = root.findViewById(R.id.speedtextu);
        expiryview = root.findViewById(R.id.expiryview);
        btnConnectDisconnect = root.findViewById(R.id.btnConnectDisconnect);
        overlay = root.findViewById(R.id.overlay);
        progressbar = root.findViewById(R.id.progressbar);
        ivNetwork = root.findViewById(R.id.ivNetwork);
    }
}

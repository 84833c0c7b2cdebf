package app.dialogs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/** Plain host for the dialogs under test: it records each listener call it receives. */
public class DialogHostActivity extends AppCompatActivity implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener,
        TipsErrorDialog.TipsErrorListener, NetworkErrorDialog2.NetworkErrorListener, CardAuthDialog.CardAuthListener,
        DateTimePickerDialog.DateTimePickerCallback, AttrListDialog.OnItemPickListener {

    final List<String> calls = new ArrayList<>();
    Date pickedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override public void onArrivalAddressDelete(int index) { calls.add("delete " + index); }
    @Override public void onRetry() { calls.add("retry"); }
    @Override public void onNegative() { calls.add("negative"); }
    @Override public void onCallPressed() { calls.add("call"); }
    @Override public void onChooseVtmPressed() { calls.add("choose vtm"); }
    @Override public void onTryAgainPressed() { calls.add("try again"); }
    @Override public void onExitPressed() { calls.add("exit"); }
    @Override public void onAuthCodeEntered(String code) { calls.add("code " + code); }
    @Override public void onAuthCancelled() { calls.add("auth cancelled"); }
    @Override public void onDateSelected(Date date) { calls.add("date"); pickedDate = date; }
    @Override public void onReset() { calls.add("reset"); }
    @Override public void onItemPicked(Requirement requirement, int item) { calls.add(requirement.getName() + " " + item); }
}

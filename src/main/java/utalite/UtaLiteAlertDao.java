package utalite;

import android.content.Context;

import com.gallatec.transittracker.alerts.AlertDao;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;

/**
 * The free edition's alert store; its alerts arm the lite receiver and service.
 */
public class UtaLiteAlertDao extends AlertDao {
    public UtaLiteAlertDao(Context context) {
        super(context);
    }

    @Override
    protected AlertDefinition newDefinition() {
        // Rows read from this store become UtaLiteAlertDefinition, the same type
        // createAlertDefinition makes.
        return new UtaLiteAlertDefinition();
    }
}

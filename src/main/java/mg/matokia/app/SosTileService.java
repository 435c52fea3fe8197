package mg.matokia.app;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import contacts.TrustedContacts;

import app.mesh.SosStateHolder;

/**
 * Tuile des paramètres rapides : une pression déclenche l'alerte SOS ; sans
 * proche configuré, elle ouvre l'application.
 */
public final class SosTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile can be absent. In that case nothing is updated.
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(Tile.STATE_ACTIVE);
        tile.setLabel("SOS Matokia");
        // Tile subtitles exist only from Android 10 (API 29).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean ready = !TrustedContacts.load(getApplicationContext()).isEmpty();
            tile.setSubtitle(ready ? "Vonona / Prêt" : "Tsy voaomana / À configurer");
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Context app = getApplicationContext();
        // The list is reloaded on every click, so a newly added contact takes effect at once.
        if (TrustedContacts.load(app).isEmpty()) {
            // Aucun proche configuré : on ouvre l'application pour la configuration.
            Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // Android 14 (API 34) : l'ouverture passe par un PendingIntent.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // From API 34 only the PendingIntent overload is accepted. Request code 9 and
                    // FLAG_IMMUTABLE are used.
                    startActivityAndCollapse(android.app.PendingIntent.getActivity(this, 9, open,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | android.app.PendingIntent.FLAG_IMMUTABLE));
                } else {
                    startActivityAndCollapse(open);
                }
            } catch (Exception ignored) {
                // Si l'ouverture échoue, on ne force pas le passage.
            }
            // With no trusted contact, no SOS is ever sent from the tile.
            return;
        }
        // "tile" records where the alert came from.
        SosStateHolder.INSTANCE.triggerSos(app, "tile");
    }
}

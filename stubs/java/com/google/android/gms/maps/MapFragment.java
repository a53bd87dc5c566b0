// Stand-in for Google Play services maps (a renderer): the platform map fragment, named only.
package com.google.android.gms.maps;

public class MapFragment extends android.app.Fragment {
}

// Stand-in for Google Play services maps (a renderer): the support map fragment, named only.
package com.google.android.gms.maps;

public class SupportMapFragment extends android.support.v4.app.Fragment {
}

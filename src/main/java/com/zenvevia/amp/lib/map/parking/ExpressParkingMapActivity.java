package com.zenvevia.amp.lib.map.parking;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;

import java.util.List;
import java.util.Map;

/** Express parking: the parking image map with the express lots' labels and tap boxes. */
public class ExpressParkingMapActivity extends GpsParkingMapActivity {

	@Override
	protected Map<Integer, ParkingService.ParkingDetails> getLabelInfo() {
		return ParkingService.EXPRESS_INFO;
	}

	@Override
	protected List<ParkingService.ParkingButtonInfo> getButtonInfo() {
		return ParkingService.EXPRESS_BUTTON_INFO;
	}

	@Override
	protected int getInfoMessageId() {
		return R.string.parking_info_message_express;
	}
}

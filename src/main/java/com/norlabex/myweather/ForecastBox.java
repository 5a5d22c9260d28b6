/*
 * Shows one forecast day from a JSON object: the day title, four weather icons, and the maximum
 * and minimum temperatures coloured by band. setData must be called before the activity is
 * created, because onActivityCreated reads data once to fill the inflated layout.
 */
package com.norlabex.myweather;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class ForecastBox extends Fragment
 {
	/**
	 * Set by setData. If it is still null, the first read throws, the catch absorbs the exception
	 * and the views stay as inflated.
	 */
	private JSONObject data;

	public ForecastBox(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.forecastbox, container, false);
	}

	public void setData(JSONObject data)
	{
		this.data = data;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		
		try
		{

			// Image names arrive as file names; stripping ".png" gives the mipmap resource name,
			// and an unknown name resolves to id 0.
			ImageView forecast_day_iv = (ImageView) getView().findViewById(R.id.imageDay);
			forecast_day_iv.setImageResource(
					getResources().getIdentifier(
							data.getString("status_img")
									.replace(".png", ""), "mipmap",
							getActivity().getPackageName()));

			ImageView forecast_mor_iv = (ImageView) getView().findViewById(R.id.imageMorning);
			forecast_mor_iv.setImageResource(
					getResources().getIdentifier(
							data.getString("morning_img")
									.replace(".png", ""), "mipmap",
							getActivity().getPackageName()));

			ImageView forecast_noon_iv = (ImageView) getView().findViewById(R.id.imageAfternoon);
			forecast_noon_iv.setImageResource(
					getResources().getIdentifier(
							data.getString("afternoon_img")
									.replace(".png", ""), "mipmap",
							getActivity().getPackageName()));

			ImageView forecast_nig_iv = (ImageView) getView().findViewById(R.id.imageNight);
			forecast_nig_iv.setImageResource(
					getResources().getIdentifier(
							data.getString("night_img")
									.replace(".png", ""), "mipmap",
							getActivity().getPackageName()));

			// A fresh Variable supplies the parallel threshold and colour arrays. Because the loop
			// takes the first threshold above the value, the thresholds must ascend for the lowest
			// matching band to win.
			Variable variable = new Variable();
			float[] temp_range = variable.temperature_range;
			int[] temp_color = variable.temperature_color;

			int color;
			String max_temp = data.getString("temp_max");
			color = Color.LTGRAY;
			// Uses the colour of the first threshold above the value, or LTGRAY if there is none.
			// Everything except digits, dots and minus signs is stripped first, so "31°C" reads as
			// 31 and "-2" as -2.
			for (int i = 0; i < temp_range.length; i++) {
				float max = temp_range[i];
				if (Float.parseFloat(max_temp.replaceAll("[^0-9.-]", "")) < max) {
					color = temp_color[i];
					break;
				}
			}
			((TextView) getView().findViewById(R.id.maxTemp)).setTextColor(color);
			((TextView) getView().findViewById(R.id.maxTemp)).setText(max_temp);

			// Same banding for the minimum. A value with no digits makes parseFloat throw, and the
			// rest of the view is then left unfilled.
			String min_temp = data.getString("temp_min");
			color = Color.LTGRAY;
			for (int i = 0; i < temp_range.length; i++) {
				float max = temp_range[i];
				if (Float.parseFloat(min_temp.replaceAll("[^0-9.-]", "")) < max) {
					color = temp_color[i];
					break;
				}
			}
			((TextView) getView().findViewById(R.id.minTemp)).setTextColor(color);
			((TextView) getView().findViewById(R.id.minTemp)).setText(min_temp);

			((TextView) getView().findViewById(R.id.title)).setText(data.getString("weekname"));
			// "Sat" and "Sun", matched ignoring case, get an orange title; every other weekday
			// gets white.
			if (data.getString("weekname").equalsIgnoreCase("Sat") ||
					data.getString("weekname").equalsIgnoreCase("Sun"))
			{
				((TextView) getView().findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.colorOrange));
			}
			else
			{
				((TextView) getView().findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.colorWhite));
			}
		}
		catch (Exception e) {}
	}
}

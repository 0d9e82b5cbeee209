package com.calverel.android.sermons;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.calverel.android.goodnewsofjesus.R;

import java.io.File;

import roboguice.util.Ln;

/**
 * Hands PDFs to the device's PDF viewer.
 */
public class PDFTools
{
	/**
	 * Opens a PDF link in a viewer. Without a viewer the user is told so.
	 */
	public static void showPDFUrl(final Context context, final String url)
	{
		Ln.d("PDF: viewing [" + url + "]");
		try
		{
			context.startActivity(viewIntent(Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			Ln.d(e, "No PDF viewer");
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getText(R.string.string_NoPDFTitle));
			builder.setMessage(context.getResources().getText(R.string.string_NoPDFText));
			builder.setNegativeButton(context.getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// do nothing
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Opens a downloaded PDF. Throws ActivityNotFoundException when no viewer is installed.
	 */
	public static void openPDF(Context context, File file) throws ActivityNotFoundException
	{
		Ln.d("PDF: opening [" + file.getAbsolutePath() + "]");
		// the viewer reads the app's private file through the app's file provider
		Intent intent = viewIntent(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	private static Intent viewIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		return intent;
	}
}

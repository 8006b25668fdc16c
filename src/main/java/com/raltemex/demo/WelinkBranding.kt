/*
 * Draws a horizontal branding bar with a logo on a white rounded tile at the left, and a small
 * logo beside a two-line caption at the right. The caller's modifier applies only to the outer
 * row, so the width it gives decides how far SpaceBetween pushes the two groups apart.
 */
package com.raltemex.demo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun WelinkBranding(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.welink_logo),
            contentDescription = "Noordhaven Techniek",
            modifier = Modifier.width(170.dp).height(58.dp).background(Color.White, RoundedCornerShape(9.dp)).padding(10.dp),
            contentScale = ContentScale.Fit,
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.fox_maker_logo),
                contentDescription = "Lindeborg logo",
                modifier = Modifier.size(28.dp),
                contentScale = ContentScale.Fit,
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Widd van", style = MaterialTheme.typography.labelSmall)
                Text("Lindeborg", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

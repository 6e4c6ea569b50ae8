package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.R
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.voice.SpeechDictation

// Body of the new order screen: category list, description with dictation,
// address, pensioner mark, photos and the publish button.
@Composable
internal fun newOrderScreenContent(
    photos: SnapshotStateList<Uri>, pickPhotos: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: kotlinx.coroutines.CoroutineScope, model: AppModel, context: Context, onClose: () -> Unit,
    categories: MutableState<List<CategoryDto>>, selectedCategoryId: MutableState<String>, expandedCategoryId: MutableState<String>,
    dictation: SpeechDictation, requestAudio: ManagedActivityResultLauncher<String, Boolean>,
    description: MutableState<String>, listening: MutableState<Boolean>, error: MutableState<String>,
    address: MutableState<String>, pensioner: MutableState<Boolean>, publishing: MutableState<Boolean>,
    padding: PaddingValues
) {
    Column(Modifier.keyboardScroll(padding), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Категория", style = MaterialTheme.typography.titleSmall)
        Text("Выберите раздел. Нажмите стрелку, что посмотреть примеры, что в него может входить.", color = muted, style = MaterialTheme.typography.bodySmall)

        categories.value.forEach { category ->
            val selected = selectedCategoryId.value == category.id
            // Selecting and expanding are independent: each holds a single id, so one row is
            // selected and one row is expanded at a time. Tapping the arrow on the already
            // expanded row keeps it expanded.
            CategoryPickRow(category, selected = selected, expanded = expandedCategoryId.value == category.id, onClick = { selectedCategoryId.value = category.id }, onExpand = { expandedCategoryId.value = category.id })
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) lets the field take the remaining width beside the fixed mic button.
            AppField(description.value, { description.value = it }, if (isListening(listening)) "Слушаю…" else "Что нужно сделать", modifier = Modifier.weight(1f), false, 4)
            // Icon, label and active look all follow the same listening state, so they switch
            // together when dictation starts or stops.
            RoundIconButton(if (isListening(listening)) R.drawable.ic_stop else R.drawable.ic_mic, if (isListening(listening)) "Остановить" else "Надиктовать", active = isListening(listening)) { toggleDictation(dictation, context, requestAudio, listening, error) }
        }

        AppField(address.value, { address.value = it }, "Улица или район")
        SelectRow("Я пенсионер", selected = isPensioner(pensioner), strong = true, onClick = { pensioner.value = !isPensioner(pensioner) })
        Text("Отметка будет видна исполнителям: они смогут предложить меньшую цену или помочь бесплатно.", color = muted, style = MaterialTheme.typography.bodySmall)

        SectionTitle("Фото")
        Text("По желанию — до 3 снимков: поломка, место, что нужно увезти.", color = muted, style = MaterialTheme.typography.bodySmall)
        // The label shows the current count against three, e.g. two photos give "Изменить фото
        // (2/3)". The picker is limited to images.
        LineButton(if (photos.isEmpty()) "Добавить фото" else "Изменить фото (" + photos.size + "/3)") {
            pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        if (photos.isNotEmpty()) Text("Выбрано: " + photos.size, color = pine, style = MaterialTheme.typography.bodySmall)

        // Dictation and publishing write to the same error state, so this shows whichever failed
        // last.
        ErrorText(error.value)
        // Disabled while isPublishing(publishing) holds, so repeated taps cannot start a second
        // publish while one is running. All form state is passed in, so publish reads the current
        // values at tap time.
        BigButton("Опубликовать", enabled = !isPublishing(publishing), onClick = { publish(scope, model, photos, onClose, publishing, error, selectedCategoryId, description, address, pensioner, context) })
    }
}

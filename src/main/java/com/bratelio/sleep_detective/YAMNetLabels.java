package com.bratelio.sleep_detective;

import java.util.Arrays;
import java.util.List;

/**
 * YAMNet 默认标签列表
 * 标签文件无法加载时使用
 */
public class YAMNetLabels {
    
    /**
     * Used only when yamnet_labels.txt cannot be read. Entries are positional, and some names
     * appear more than once, so a name does not identify a single index.
     */
    private static final String[] LABELS = {
        "Speech", "Male speech, man speaking", "Female speech, woman speaking",
        "Child speech, kid speaking", "Conversation", "Narration, monologue",
        "Babbling", "Speech synthesizer", "Shout", "Bellow", "Whoop",
        "Yell", "Children shouting", "Screaming", "Whispering",
        "Laughter", "Baby laughter", "Giggle", "Snicker", "Belly laugh",
        "Chuckle, chortle", "Crying, sobbing", "Baby cry, infant cry",
        "Whimper", "Wail, moan", "Sigh", "Singing", "Choir", "Yodeling",
        "Chant", "Mantra", "Male singing", "Female singing", "Child singing",
        "Synthetic singing", "Rapping", "Humming", "Groan", "Grunt",
        "Whistling", "Breathing", "Wheeze", "Snoring", "Gasp", "Pant",
        "Snort", "Cough", "Throat clearing", "Sneeze", "Sniff", "Run",
        "Shuffle", "Walk, footsteps", "Chewing, mastication", "Biting",
        "Gargling", "Stomach rumble", "Burping, eructation", "Hiccup",
        "Fart", "Hands", "Finger snapping", "Clapping", "Heart sounds, heartbeat",
        "Heart murmur", "Cheering", "Applause", "Chatter", "Crowd",
        "Hubbub, speech noise, speech babble", "Children playing",
        "Animal", "Domestic animals, pets", "Dog", "Bark", "Yip",
        "Howl", "Bow-wow", "Growling", "Whimper (dog)", "Cat", "Purr",
        "Meow", "Hiss", "Caterwaul", "Livestock, farm animals, working animals",
        "Horse", "Clip-clop", "Neigh, whinny", "Cattle, bovinae", "Moo",
        "Cowbell", "Pig", "Oink", "Goat", "Bleat", "Sheep",
        "Fowl", "Chicken, rooster", "Cluck", "Crowing, cock-a-doodle-doo",
        "Turkey", "Gobble", "Duck", "Quack", "Goose", "Honk",
        "Wild animals", "Roaring cats (lions, tigers)", "Roar",
        "Bird", "Bird vocalization, bird call, bird song", "Chirp, tweet",
        "Squawk", "Pigeon, dove", "Coo", "Crow", "Caw", "Owl", "Hoot",
        "Bird flight, flapping wings", "Canidae, dogs, wolves", "Rodents, rats, mice",
        "Mouse", "Patter", "Insect", "Cricket", "Mosquito", "Fly, housefly",
        "Buzz", "Bee, wasp, etc.", "Frog", "Croak", "Snake", "Hiss",
        "Whale vocalization", "Music", "Musical instrument", "Plucked string instrument",
        "Guitar", "Electric guitar", "Bass guitar", "Acoustic guitar",
        "Steel guitar, slide guitar", "Tapping (guitar technique)", "Strum",
        "Banjo", "Sitar", "Mandolin", "Zither", "Ukulele", "Keyboard (musical)",
        "Piano", "Electric piano", "Organ", "Electronic organ", "Hammond organ",
        "Synthesizer", "Sampler", "Harpsichord", "Percussion", "Drum kit",
        "Drum machine", "Drum", "Snare drum", "Rimshot", "Drum roll",
        "Bass drum", "Timpani", "Tabla", "Cymbal", "Hi-hat",
        "Wood block", "Tambourine", "Rattle (instrument)", "Maraca",
        "Gong", "Tubular bells", "Mallet percussion", "Marimba, xylophone",
        "Glockenspiel", "Vibraphone", "Steelpan", "Orchestra", "Brass instrument",
        "French horn", "Trumpet", "Trombone", "Bowed string instrument",
        "String section", "Violin, fiddle", "Pizzicato", "Cello", "Double bass",
        "Wind instrument, woodwind instrument", "Flute", "Saxophone", "Clarinet",
        "Harp", "Bell", "Church bell", "Jingle bell", "Bicycle bell",
        "Tuning fork", "Chime", "Wind chime", "Change ringing (campanology)",
        "Liquid", "Splash, splatter", "Slosh", "Squish", "Drip", "Pour",
        "Trickle, dribble", "Gush", "Fill (with liquid)", "Spray",
        "Pump (liquid)", "Stir", "Boiling", "Sonar", "Arrow", "Whoosh, swoosh, swish",
        "Thud", "Thunk", "Clunk", "Clatter", "Sizzle", "Clicking", "Click",
        "Ding", "Ping", "Ding-dong", "Clang", "Clank", "Tink", "Tinkle",
        "Hum", "Zing", "Boing", "Crunch", "Creak", "Rustle", "Whir",
        "Whirr", "Scrape", "Scratch", "Squeak", "Creak", "Crack", "Crackle",
        "Crashing", "Breaking", "Banging", "Slam", "Knock", "Tap", "Tapping",
        "Thump", "Thumping", "Clapping", "Sliding", "Rub", "Roll",
        "Crushing", "Crumpling, crinkling", "Tearing", "Blow", "Wind",
        "Rustling leaves", "Gurgling", "Bubbling", "Fizz", "Hiss", "Puff",
        "Vroom", "Boom", "Bang", "Smash, crash", "Breaking", "Wrecking, demolition",
        "Tearing", "Run", "Run (on treadmill)", "Walk", "Walk (on treadmill)",
        "Chewing", "Chewing gum", "Typing", "Typing on computer keyboard",
        "Writing", "Drawing", "Operating grinder", "Shuffling cards",
        "Filing (rasp)", "Sanding", "Power tool", "Drill", "Explosion",
        "Gunshot, gunfire", "Machine gun", "Fusillade", "Artillery fire",
        "Cap gun", "Fireworks", "Firecracker", "Burst, pop", "Eruption",
        "Boom", "Wood", "Thump", "Thunk", "Clunk", "Clatter", "Sizzle",
        "Tick", "Tock", "Click", "Clack", "Chirp", "Chime", "Clang",
        "Clank", "Tink", "Tinkle", "Hum", "Zing", "Boing", "Crunch",
        "Creak", "Rustle", "Whir", "Whirr", "Scrape", "Scratch", "Squeak",
        "Tick-tock", "Thud", "Thump", "Clash", "Clanging", "Patter",
        "Pitter-patter", "Clinking", "Jingle", "Jingling", "Tolling",
        "Blowing", "Blast", "Honk", "Toot", "Beep, bleep", "Peep",
        "Ping", "Ding", "Dong", "Twang", "Bray", "Wail", "Waft", "Wafts",
        "Puff", "Poof", "Fizz", "Fizzle", "Sputter", "Splutter", "Gurgle",
        "Glug", "Bubble", "Bloop", "Dribble", "Trickle", "Drip", "Dripping",
        "Splashing", "Splatter", "Spray", "Spraying", "Squirt", "Squishing",
        "Squelch", "Squash", "Crushing", "Smashing", "Cracking", "Snapping",
        "Crackling", "Popping", "Popping (popcorn)", "Sizzling", "Hissing",
        "Fizzing", "Buzzing", "Humming", "Droning", "Purring", "Trilling",
        "Chirping", "Tweeting", "Warbling", "Chattering", "Twittering",
        "Chirping (birds)", "Squawking", "Screeching", "Shrieking", "Cawing",
        "Crowing", "Cooing", "Hooting", "Howling", "Baying", "Barking",
        "Yapping", "Yelping", "Whimpering", "Whining", "Growling", "Snarling",
        "Roaring", "Trumpeting", "Trumpet", "Bleating", "Baaing", "Lowing",
        "Mooing", "Neighing", "Whinnying", "Naying", "Snorting", "Oinking",
        "Grunting", "Gobbling", "Cackling", "Clucking", "Crowing",
        "Cackling (hen)", "Gobbling (turkey)", "Honking", "Quacking",
        "Hissing", "Buzzing", "Humming", "Droning", "Chirping", "Stridulation",
        "Croaking", "Ribbit", "Meowing", "Purring", "Yowling", "Hissing",
        "Spitting", "Squeaking", "Chattering", "Gnawing", "Scampering",
        "Pattering", "Scurrying", "Slithering", "Crawling", "Swarming",
        "Buzzing", "Fluttering", "Flapping", "Beating", "Clapping", "Waving",
        "Swishing", "Swooshing", "Whooshing", "Whipping", "Whisking",
        "Swirling", "Twirling", "Spinning", "Rotating", "Revolving", "Turning",
        "Rolling", "Trundling", "Rumbling", "Grumbling", "Rattling",
        "Clattering", "Jangling", "Jingling", "Tinkling", "Chinking",
        "Clinking", "Tolling", "Pealing", "Resounding", "Reverberating",
        "Echoing", "Resonating", "Vibrating", "Oscillating", "Pulsating",
        "Throbbing", "Pulsing", "Beating", "Palpitating", "Fluttering",
        "Quivering", "Shaking", "Trembling", "Shuddering", "Shivering",
        "Quaking", "Convulsing", "Jerking", "Twitching", "Spasming",
        "Seizing", "Fitting", "Paroxysm", "Attack", "Spell", "Turn"
    };
    
    /**
     * 获取所有标签
     */
    public static List<String> getLabels() {
        // Arrays.asList gives a fixed-size view backed by LABELS, so add and remove throw
        // UnsupportedOperationException. set writes into the shared static array. loadLabels
        // stores this list directly, so a set through any classifier's label list changes the
        // labels that every other caller sees.
        return Arrays.asList(LABELS);
    }
}
